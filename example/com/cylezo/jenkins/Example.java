package com.cylezo.jenkins;

import hudson.util.Secret;

import java.io.IOException;

/**
 * Does Jenkins' part: builds the relay API client from the given settings,
 * finds the bucket by name and turns its signature check on or off.
 *
 * Usage: Example URL KEY SECRET enable BUCKET PRESET WEBHOOK_SECRET
 *        Example URL KEY SECRET disable BUCKET
 */
final class Example {

    private Example() {}

    public static void main(String[] args) {
        try {
            CyleZoAPI api = new CyleZoAPI(args[0], args[1], Secret.fromString(args[2]));
            CyleZoAPI.Bucket bucket = null;
            for (CyleZoAPI.Bucket b : api.listBuckets()) {
                if (b.name.equals(args[4])) {
                    bucket = b;
                }
            }
            if (bucket == null) {
                throw new IOException("No bucket named '" + args[4] + "'");
            }
            if (args[3].equals("enable")) {
                System.out.println(SignatureVerification.enable(
                        api, bucket, args[5], Secret.fromString(args[6])));
            } else {
                System.out.println("Detached inputs: "
                        + SignatureVerification.disable(api, bucket));
            }
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
