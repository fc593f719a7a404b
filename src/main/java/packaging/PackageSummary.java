package packaging;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary of a .rpkg package for the import preview: script names with their folders (parallel
 * lists), the package's folder paths and the number of images it carries.
 */
public final class PackageSummary {
    public final List<String> scriptNames = new ArrayList<>();
    public final List<String> scriptFolders = new ArrayList<>();
    public final List<String> folderPaths = new ArrayList<>();
    public int imageCount;
}
