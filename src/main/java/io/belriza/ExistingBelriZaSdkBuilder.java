/*
 * Returns the SDK instance already held by InstanceManager when there is one, and only builds a
 * new one through the parent builder when none exists, so the context and token given here matter
 * only for the first build.
 */
package io.belriza;

import android.content.Context;

import androidx.annotation.NonNull;

public class ExistingBelriZaSdkBuilder extends BelriZaSdkBuilder {

    public ExistingBelriZaSdkBuilder(@NonNull Context context, @NonNull String apiToken) {
        super(context, apiToken);
    }

    @NonNull
    @Override
    public BelriZaSdk build() {
        final BelriZaSdkImpl sdk = InstanceManager.getInstance();
        if(sdk != null)
            return sdk;

        return super.build();
    }
}
