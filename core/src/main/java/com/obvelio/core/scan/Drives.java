package com.obvelio.core.scan;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drives a user can pick as a source: the file system roots and the mounted volumes. */
public final class Drives {

    private Drives() {
    }

    /**
     * The file system roots, then the mounted volumes under {@code /media/<user>},
     * {@code /run/media/<user>} and {@code /Volumes}, where those folders exist.
     */
    public static List<File> roots() {
        List<File> roots = new ArrayList<>(Arrays.asList(File.listRoots()));
        String user = System.getProperty("user.name");
        for (String base : new String[]{"/media/" + user, "/run/media/" + user, "/Volumes"}) {
            // listFiles gives null when the folder is missing or unreadable.
            File[] volumes = new File(base).listFiles(File::isDirectory);
            if (volumes != null) {
                Arrays.sort(volumes);
                roots.addAll(Arrays.asList(volumes));
            }
        }
        return roots;
    }
}
