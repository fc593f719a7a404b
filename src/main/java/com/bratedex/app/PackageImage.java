/*
 * Pairs a name with a File; holds data only, no behaviour.
 */
package com.bratedex.app;

import java.io.File;

public final class PackageImage {
    public String name;
    public File file;
}
