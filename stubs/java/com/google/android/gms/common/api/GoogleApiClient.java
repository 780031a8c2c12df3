// Stand-in for Google Play services (see Api): a client that connects at once, since the
// stand-in's history store lives in this process.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final List<Api> apis;
    private boolean connected = false;

    private GoogleApiClient(List<Api> apis) {
        this.apis = apis;
    }

    public void blockingConnect() {
        connected = !apis.isEmpty();
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final List<Api> apis = new ArrayList<Api>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(apis);
        }
    }
}
