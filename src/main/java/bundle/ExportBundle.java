package bundle;

import com.bratedex.app.PackageImage;
import com.bratedex.app.ScriptManager;

import java.util.List;

/**
 * What RpkgArchive.buildExport collected for one .rpkg export, handed to writePackage.
 * sources is index-aligned with scripts; images holds the files found under images/ with their
 * relative names, missing the image references that were not found.
 */
public final class ExportBundle {
    public List<ScriptManager.ScriptInfo> scripts;
    public List<String> sources;
    public List<ScriptManager.FolderInfo> folders;
    public List<PackageImage> images;
    public List<String> missing;
    public String version;
}
