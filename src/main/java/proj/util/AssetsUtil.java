/*
 * Mirrors a subtree of the Android asset store onto the file system. A path counts as a file when
 * AssetManager can open it, and as a directory otherwise, in which case the entries from list are
 * walked recursively. countFiles walks the tree the same way and returns the total that the
 * progress variant of copyFiles needs as its count, so both should get the same excludeFiles. The
 * progress variant wraps its range and handler in a Counter, which recurseCopyFiles advances once
 * per copied file. All methods log through the static logger, so setLogger must run first.
 */
package proj.util;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import proj.debug.Logger;

public class AssetsUtil
{
	/**
	 * Shared by every static method and null until setLogger assigns it.
	 */
	private static Logger logger;
	/** Copies a file from the AssetManager to the target file.*/
	private static void copyFile(AssetManager am,String assets_file,String target_file) throws IOException
	{
	    int bytesread = 0;
	    byte[] buffer = new byte[1024];
	    
	    InputStream is = am.open(assets_file);
	    try {
	        // The parent directory must already exist; the directory branches of the copy methods
	        // create it before they recurse into its files.
	        new File(target_file).createNewFile();
	        FileOutputStream fos = new FileOutputStream(target_file);
	        // The nested finally blocks close the output stream and then the input stream, even
	        // when a read or write throws.
	        try {
	            while((bytesread=is.read(buffer))!=-1)
	                fos.write(buffer,0,bytesread);
	        } finally {
	            fos.close();
	        }
	    } finally {
	        is.close();
	    }
	}
	/** Wrapper object for counting the number of files copied and sending progress messages.*/
	private class Counter
	{
	    /**
	     * Reported progress runs from progressStart to progressEnd as num grows towards count.
	     */
	    private int progressStart;
	    private int progressEnd;
	    
	    /**
	     * Files done so far, starting at the caller's current value; count is the expected total.
	     */
	    private int num;
	    private int count;
	    
	    private Handler handler;
	    
	    private int msg;
	    private String key;
	    
	    Counter(int progressStart,int progressEnd,int num,int count,Handler handler,int msg,String key)
	    {
	        this.progressStart = progressStart;
	        this.progressEnd = progressEnd;
	        this.handler = handler;
	        this.msg = msg;
	        this.key = key;
	        this.count = count;
	        this.num = num;	        
	    }
	    
	    /**
	     * The formula multiplies before it divides, in integers: with start 10, end 90 and count
	     * 8, num becoming 2 gives 10 + 2*80/8 = 30. count must be nonzero once any file is copied.
	     */
	    void incNum()
	    {
	    	num++;
	    	notifyProgress(progressStart + (num*(progressEnd - progressStart)/count));
	    }
	    	    
	    void notifyProgress(int progress)
	    {
	    	// Each call sends a new message whose Bundle maps key to the progress value, for the
	    	// handler to read on its own thread.
	    	Message m = handler.obtainMessage(msg);
	    	Bundle b = new Bundle();
	    	b.putInt(key,progress);
	    	m.setData(b);
	    	handler.sendMessage(m);
	    	
	    }
	}
	
	/** Recursively calculates the number of files to be copied. */ 
	public static int countFiles(AssetManager am,String source_dir,String[] excludeFiles) throws IOException
	{
	    int ret = 0;
	    
	    // An exclusion matches only the exact asset path, so excluding a directory skips its whole
	    // subtree and adds zero.
	    for (int i = 0; excludeFiles != null && i < excludeFiles.length; i++)
	    {
	    	if (source_dir.equals(excludeFiles[i])) {
	    		logger.debug("exclude:" + source_dir);
	    		return ret;
	    	}
	    }
	    
 	    if(isFile(am,source_dir))
 	    {
 	    	ret = 1;
 	    }	
 	    else
 	    {
 	    	String[] sub_dirs = am.list(source_dir);
 	    	for(int i=0;i<sub_dirs.length;i++)
 	    	{
 	 	     	// At the asset root source_dir is empty, so the child name is used without a
 	 	     	// leading separator.
 	 	     	if(source_dir.equals(""))
	 	    		ret += countFiles(am,sub_dirs[i],excludeFiles);
 	 	     	else
 	 	     		ret += countFiles(am,source_dir+File.separator+sub_dirs[i],excludeFiles);
 	    	}
 	    }
	    	
	    return ret;
	}
	
	/** Utility function to check if AssetManager file is a file*/
	private static boolean isFile(AssetManager am,String filename)
	{
	    // A directory cannot be opened as a stream, so any exception, including one for a missing
	    // path, means "not a file".
	    try
	    {
	        am.open(filename).close();
	    }
	    catch(Exception e)
	    {
	        return false;
	    }
	    return true;
	}
	
	/** Copies AssetManager files to specified target directory.*/
	public static void copyFiles(AssetManager am,String source_dir,String target_dir,String[] excludeFiles) throws IOException
	{
	    
	    for (int i = 0; excludeFiles != null && i < excludeFiles.length; i++)
	    {
	    	if (source_dir.equals(excludeFiles[i])) {
	    		logger.debug("exclude:" + source_dir);
	    		return;
	    	}
	    }
	    
	    // In this branch target_dir names the destination file itself, not its folder.
	    if(isFile(am,source_dir))
 	    {
	    	copyFile(am,source_dir,target_dir);
	    	logger.debug("copy File:" + source_dir);
 	    }
 	    else
 	    {
 	    	// The directory is created before its children are walked, so copyFile has a parent to
 	    	// write into; empty asset directories are still created.
 	    	File dst = new File(target_dir);
    		if (!dst.exists()){
    			dst.mkdirs();
    			logger.debug("mkdirs:" + dst.getAbsolutePath());
    		}
    		
	    	String[] sub_dirs = am.list(source_dir);
	 	    for(int i=0;i<sub_dirs.length;i++)
 	    	{
	 	    	// The root is handled as in countFiles: an empty source gives bare child names,
	 	    	// while the targets still get a separator.
	 	    	if (source_dir.equals(""))
	 	    	{
	 	    		String next_source = sub_dirs[i];
	 	    		String next_target = target_dir + File.separator + sub_dirs[i];
	 	    		copyFiles(am,next_source,next_target,excludeFiles);
	 	    	}
	 	    	else
	 	    	{
 	 	    		String next_source = source_dir + File.separator + sub_dirs[i];
 	 	    		String next_target = target_dir + File.separator + sub_dirs[i];	 	    		
 	 	    		copyFiles(am,next_source,next_target,excludeFiles);
 	 	    	}
 	    	}
 	    }


		
	}

	/** Copies AssetManager files to the target directory, and sends progress notifications*/
	public static void copyFiles(AssetManager am,String source_dir,int start,int end,int current,int count,String target_dir,
								 String[] excludeFiles, Handler handler, int msg, String key) throws IOException
	/*
	 start:开始进度
	 end:结束进度
	 current:从第几个文件开始检索
	 count:总除去排除文件的所有文件数目
	 source_dir:拷贝的根目录
	 target_dir:拷贝目标的下级目录
	 excludeFiles:排除的文件
	 handler,msg,key  handler用于发送内容
	 */
	{
		//获取当前进度
	    Counter progress = new AssetsUtil().new Counter(start,end,current,count,handler,msg,key);
	    //拷贝文件
	    recurseCopyFiles(am,source_dir,progress,target_dir,excludeFiles);
	   
	}  
	
	/** Recursively copies a directory, reporting progress for each copied file. */
	private static void recurseCopyFiles(AssetManager am, String source_dir,Counter count,String target_dir,String[] excludeFiles) throws IOException
	/*
	 *source_dir:当前遍历目录
	 *count:总副本数与拷贝副本数
	 *target_dir:拷贝位置的根目录	 
	 */
	{
	    // Excluded paths are skipped here without the debug log that the other walks write.
	    for (int i = 0; excludeFiles != null && i < excludeFiles.length; i++)
	    {
	    	if (source_dir.equals(excludeFiles[i])) {
	    		return;
	    	}
	    }

	    if(isFile(am,source_dir))
 	    {
	    	copyFile(am,source_dir,target_dir);
	    	// Progress advances only for copied files and never for directories, which matches how
	    	// countFiles counts.
	    	count.incNum();
	    	logger.debug("copy File:" + source_dir);
 	    }
 	    else
 	    {
 	    	File dst = new File(target_dir);
    		if (!dst.exists()){
    			dst.mkdirs();
    			logger.debug("mkdirs:" + dst.getAbsolutePath());
    		}
    		
	    	String[] sub_dirs = am.list(source_dir);
	 	    for(int i=0;i<sub_dirs.length;i++)
 	    	{ 	    		
	 	    	// The same Counter is passed down, so every level shares one running num.
	 	    	String next_source = source_dir + File.separator + sub_dirs[i];
 	    		String next_target = target_dir + File.separator + sub_dirs[i];
 	    		recurseCopyFiles(am,next_source,count,next_target,excludeFiles);
 	    	}
 	    }
	       
	}	
	
    
	/**
	 * Call this before any count or copy, since those methods log through this field.
	 */
	public static void setLogger(Logger l)
	{
		logger = l;
	}
	
}
