package kd.bos.mc.sec;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 安全订阅 静态资源或应用仓库操作器
 */
public interface Operation extends AutoCloseable {

    File getFile(String path) throws IOException;

    /**
     * download remote file to local dir
     *
     * @param path  /aaa/bbb.txt
     * @param local /apps/tomcat/temp
     */
    File download(String path, File local) throws IOException;

    /**
     * upload file/dir to remote dir
     *
     * @param local /apps/tomcat/temp
     * @param remote  /aaa
     *                abstract/bbb.txt
     *                C/2
     * @throws IOException 上传失败
     */
    void upload(File local, String remote) throws IOException;

    /**
     * get file hash
     *
     * @param path xxx.zip
     * @return null if file not exists
     */
    String hash(String path);

    /**
     *
     * @param dir /xxx/eee
     * @return key:filename
     *      value:hash
     */
    Map<String,String> hashFiles(String dir);

    /**
     * list file recursion
     *
     * @param dir /xxx/eee
     * @return abstract/bbb.txt
     *         C/2
     */
    List<String> listFiles(String dir);

    /**
     * zip dir
     * @param srcDir /xxx/eee
     * @param outputFile  /xxx/eee.zip
     */
    void zip(String srcDir, String outputFile);

    /**
     * zip dir ignore some file
     * @param srcDir /xxx/eee
     * @param outputFile  /xxx/eee.zip
     * @param ignoreDirs bbb/ c/ other/2
     * @param ignoreFiles bbb/x.txt a.txt
     */
    void zip(String srcDir, String outputFile, String[] ignoreDirs, String[] ignoreFiles);

    /**
     * 目录是否存在
     *
     * @param directory target directory
     * @return true : exists
     *         false: unexists/regular file
     */
    boolean existsDirectory(String directory);

    /**
     *
     * @param directory target directory
     * @return return true if this directory is empty.
     */
    boolean isEmptyDirectory(String directory);

    /**
     * make dir if not exists
     * @param directory target directory
     * @return true: success
     *         false: failed
     */
    boolean makeDirectory(String directory);

}
