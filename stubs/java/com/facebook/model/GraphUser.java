// Stand-in for the Facebook SDK's GraphUser: a user (its "id" property) that a status update can tag.
package com.facebook.model;

/**
 * Has none of the SDK's typed getters such as getId or getFirstName.
 */
public interface GraphUser extends GraphObject {
}
