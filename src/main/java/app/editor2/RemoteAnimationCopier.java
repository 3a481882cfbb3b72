/*
 * Copies a directory from the given source path into the "remoteAnimations" subfolder of the
 * working directory, naming the copy by a hash of cover; any exception is logged with its message
 * and not rethrown.
 */
package app.editor2;

import java.io.File;

import files.FileNameUtils;

import app.file.FileUtil;

import log.Logger;

import util.HashUtils;

public class RemoteAnimationCopier {
    /**
     * 复制远程动画文件到本地文件夹中
     * @param workingDir 工程目录
     * @param targetPath 要导入的文件路径（源文件）
     * @param cover 目标文件名
     */
    public static void copyRemoteAnimation(String workingDir, String targetPath, String cover) {
        try {
            FileUtil.copyDirectory(targetPath,
                    FileNameUtils.getSubDir(workingDir, "remoteAnimations")
                            .concat(File.separator + HashUtils.hash(cover)));
        } catch (Exception e) {
            Logger.logError("Copy", e.getMessage());
        }
    }
}
