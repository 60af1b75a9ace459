// Stand-in for the Facebook SDK's GraphPlace: a place (its "id" property) that a status update can be tagged with.
package com.facebook.model;

/**
 * Has none of the SDK's typed getters such as getId or getName.
 */
public interface GraphPlace extends GraphObject {
}
