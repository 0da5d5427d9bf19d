// Stand-in for the AWS SDK's CognitoCachingCredentialsProvider (Holly's stubs/, see README): the
// S3 stand-in keeps objects in a local folder, so there is no identity to sign in; plain.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
