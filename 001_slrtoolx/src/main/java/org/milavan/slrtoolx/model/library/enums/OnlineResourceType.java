/*
 * Kinds of online resource: PDF, HTML, SUTD and a catch-all.
 */
package org.milavan.slrtoolx.model.library.enums;

public enum OnlineResourceType {
    PDF,
    HTML,
    SUTD,
    Others
}
