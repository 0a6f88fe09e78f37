// Stand-in for the AR engine's (com.wikitude) feature list; only what the app names.
package com.wikitude.common.devicesupport;

public enum Feature {
    GEO
}
