/*
 * Holds a list of template entries and can duplicate one on disk. copy() clones the entry's folder
 * into a sibling folder named by a hash of the current time. The new entry points at
 * composition.json inside that folder, gets a fresh creation time, and takes a new display name
 * from copyName.
 */
package com.aldatro.video.model;

import com.aldatro.video.ui.template.model.CompositionType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import util.HashUtils;

import app.file.FileUtil;

import log.Logger;

public class AllTemplateBean {

    public List<TemplateItem> items = new ArrayList<>();


    public static class TemplateItem {
        public String compositionPath;
        public String name;
        @CompositionType
        public int type = 0;
        public long createTime;
        public long duration;
        public String thumbnailImg;
        public String content;
        public String templateFolder;
        public long fileSize;

        public TemplateItem copy() {
            TemplateItem newItem = new TemplateItem();
            // compositionPath must not be null, because the File constructor throws on a null
            // path.
            File src = new File(compositionPath);
            File dir = src.getParentFile();
            // If the composition file has no parent or grandparent folder, nothing is copied and
            // the new item shares the original paths.
            if (dir != null && dir.getParentFile() != null) {
                String newFolderName = HashUtils.hash(System.currentTimeMillis() + "").toLowerCase();
                String newFolderPath = FileUtil.joinPaths(dir.getParentFile().getAbsolutePath(), newFolderName);
                boolean succ = new File(newFolderPath).mkdirs();
                // mkdirs also returns false when the folder already exists, so a name clash makes
                // copy() return null.
                if (!succ) {
                    return null;
                }
                int r = FileUtil.copyDirectory(dir.getAbsolutePath(), newFolderPath);
                // A nonzero result from the directory copy counts as failure and gives null, and
                // the new folder stays on disk.
                if (r != 0) {
                    return null;
                }
                newItem.compositionPath = FileUtil.joinPaths(newFolderPath, "composition.json");
                newItem.templateFolder = newFolderPath;
            } else {
                newItem.compositionPath = compositionPath;
                newItem.templateFolder = templateFolder;
            }
            newItem.name = copyName(name);
            newItem.type = type;
            newItem.createTime = System.currentTimeMillis();
            newItem.duration = duration;
            newItem.thumbnailImg = thumbnailImg;
            newItem.content = content;
            newItem.fileSize = fileSize;
            return newItem;
        }

        /**
         * Examples: "Clip" becomes "Clip(2)", "Clip(3)" becomes "Clip(4)", "Clip()" and "Clip(x)"
         * fall through to "Clip()(2)" and "Clip(x)(2)", and "a(b)(1)" splits into three parts and
         * becomes "a(b)(1)(2)". An empty name becomes month-day hour:minute plus "(2)", and a null
         * name throws.
         */
        String copyName(String name) {
            if (name.isEmpty()) {
                return new SimpleDateFormat("MM-dd HH:mm").format(new Date()) + "(2)";
            }
            if (name.contains("(") && name.endsWith(")")) {
                String[] parts = name.split("\\(");
                if (parts.length == 2) {
                    String number = parts[1].substring(0, parts[1].length() - 1);
                    int num = 0;
                    if (number.length() > 0) {
                        try {
                            num = Integer.parseInt(number) + 1;
                            return parts[0] + String.format(Locale.getDefault(), "(%d)", num);
                        } catch (Exception e) {
                            Logger.logMessage("Draft", "copy name error: " + name);
                        }
                    }
                }
            }
            return name + "(2)";
        }

        @Override
        public String toString() {
            return "TemplateItem{" +
                    "compositionPath='" + compositionPath + '\'' +
                    ", name='" + name + '\'' +
                    ", createTime=" + createTime +
                    ", duration=" + duration +
                    ", thumbnailImg='" + thumbnailImg + '\'' +
                    '}';
        }

    }
}
