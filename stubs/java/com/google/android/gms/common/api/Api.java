// Stand-in for Google Play services' Api: a key naming one service (e.g. Auth.GOOGLE_SIGN_IN_API)
// whose options a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O> {
}
