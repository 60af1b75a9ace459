// Stand-in for the Facebook SDK's HttpMethod: the verb of a Graph Request.
package com.facebook;

/**
 * Lacks DELETE, which the SDK's HttpMethod has.
 */
public enum HttpMethod {
    GET, POST
}
