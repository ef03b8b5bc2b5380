/*
 * Interface with no members, so implementing it adds no obligations.
 */
package com.prireto.sc3.views;

public interface CreateGroupView {
}
