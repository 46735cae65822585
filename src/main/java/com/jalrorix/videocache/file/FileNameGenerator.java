package com.jalrorix.videocache.file;

import com.jalrorix.util.MD5Util;

public class FileNameGenerator {
    private static final int MAX_EXTENSION_LENGTH = 4;

    /**
     * The cache file name of a url: the MD5 of the whole url, plus the url's extension if it has a
     * short one (e.g. ".mp4").
     */
    public String generate(String url) {
        String name = MD5Util.md5(url);
        int dot = url.lastIndexOf('.');
        int slash = url.lastIndexOf('/');
        if (dot > slash && url.length() - dot - 1 <= MAX_EXTENSION_LENGTH && dot < url.length() - 1) {
            return name + url.substring(dot);
        }
        return name;
    }
}
