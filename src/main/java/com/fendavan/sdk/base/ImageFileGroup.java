package com.fendavan.sdk.base;

import java.util.List;

/**
 * Images uploaded to the portal; each entry holds its URL as file.url.
 */
public class ImageFileGroup extends BaseObject {
    public List<File> files;

    /**
     * Null when there is no file or the first one has no URL.
     */
    public String getFirstUrl() {
        return files == null || files.isEmpty() || files.get(0).file == null ? null : files.get(0).file.url;
    }

    public static class File extends BaseObject {
        public File file;
        public String url;
    }
}
