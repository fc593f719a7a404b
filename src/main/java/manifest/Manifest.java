package manifest;

import java.util.List;

/**
 * manifest.json of a .rpkg package. Written on export for information; import reads only
 * index.json, folders.json, scripts/ and images/.
 */
public final class Manifest {
    /** Package format. */
    public String format = "rpkg";
    public int formatVersion = 1;
    /** versionName of the app that wrote the package ("" when unknown). */
    public String version;
    public long createdAt;
    public int scriptCount;
    public int imageCount;
    /** Folder paths the package carries (folders.json). */
    public List<String> folders;
    /** Image references of the scripts that were not found in the images directory. */
    public List<String> missingImages;
}
