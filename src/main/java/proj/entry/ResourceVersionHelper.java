/*
 * Keeps a record of the resource version the game data matches and of the resource files added
 * under the game path. The record is a text file whose path comes from the application string
 * RES_VER_PATH, formatted with the game path. Its first line is the version number, its second
 * line is EncryptUtil.MD5Purity of that number's decimal text, and each later line is a path
 * relative to the game path. Readers accept the version only when the stored hash matches one
 * computed afresh. Writers rewrite the whole file, merging and de-duplicating paths.
 * setApplication and setLogger must run before any instance method, since every instance method
 * uses both fields.
 */
package proj.entry;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import proj.core.GameApplication;
import proj.debug.Logger;
import proj.util.EncryptUtil;

public class ResourceVersionHelper implements Constant {
	private static GameApplication application = null;
	private static Logger logger = null;
	/**
	 * Set by setApplication from an asset named res followed by a number; it stays -1 until then,
	 * or when no such asset name parses.
	 */
	public static int apkResVersion = -1;
	private static ResourceVersionHelper instance = null;
	
	private ResourceVersionHelper() {
		
	}
	
	/**
	 * Creates the single instance on the first call and returns that same object afterwards.
	 */
	public static ResourceVersionHelper getInstance() {
		if (instance == null) {
			instance = new ResourceVersionHelper();
		}
		return instance;
	}
	
	public static void setApplication(GameApplication app) {
		application = app;
		AssetManager assetManager = application.getAssets();
		int ver = -1;
		try {
			// Lists only the top-level asset names; for a name starting with res, the rest is
			// parsed, so an asset res15 gives 15, and with several such assets the last one listed
			// wins.
			String[] files = assetManager.list("");
			for( String name : files )
			{
				if ( (name.indexOf("res") != -1) || (name.indexOf("lib")!=-1) )
				{
					name = name.trim();
					try {
						if (name.indexOf("res") == 0) {
							ver = Integer.parseInt(name.substring(3));
						} 
						else if (name.indexOf("lib") == 0) {
							// The lib number is parsed only as a check and then dropped; a parse
							// failure here, as in the res branch, is only printed.
							Integer.parseInt(name.substring(3));
						}
					}
					catch (Exception re) {
						re.printStackTrace();
					}
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		apkResVersion = ver;
		
		return;
	}
	
	public static void setLogger(Logger log) {
		logger = log;
	}
	
	/**
	 * Returns each listed path as a File under the game path; a missing file or a hash mismatch
	 * yields an empty list, and a read error part way through keeps the paths already added.
	 */
	public ArrayList<File> getResource() {
		ArrayList<File> retlist = new ArrayList<File>();
		int resVer = -1;
		
		String path = application.getString("RES_VER_PATH", new Object[]{GameApplication.getGamePath()});
		File file = new File(path);
		if (!file.exists()) {
			logger.warn("res ver file:" + path + " do not exist, return null");
		}
		else {
			BufferedReader r = null;
	        try {
	        	r = new BufferedReader(new FileReader(file));
				resVer = Integer.valueOf(r.readLine());
				String readEncryptVer = r.readLine();
				String calcEncryptVer = EncryptUtil.MD5Purity(String.valueOf(resVer));
				// If the second line is missing, readEncryptVer is null, so this throws and is
				// caught below as a RuntimeException.
				if (readEncryptVer.equals(calcEncryptVer)) {
					logger.debug("encrypt string:" + readEncryptVer + " is correct to :" + resVer + ",use it!");
				}
				else {
					logger.warn("readEncryptVer:" + readEncryptVer + " is not same with calcEncryptVer:" + calcEncryptVer + ", use -1");
					return retlist;
				}
				
				String gp = GameApplication.getGamePath() + "/";
				
				String rpath;
				while( (rpath = r.readLine()) != null ) {
					File rfile = new File(gp+rpath);
					retlist.add(rfile);
				}
			} catch (IOException | RuntimeException e) {
				logger.warn("read res ver exception" + e.toString());
			}
	        finally
			{
				try
				{
					if( r != null )
					{
						r.close();
					}
				}catch(IOException e)
				{
					logger.error("close res ver exception" + e.toString());
				}
			}
		}
		
		return retlist;
	}
	
	// 读取ResourceVersion
	public int getResourceVersion() {
		Integer resVer = -1;
		
		String path = application.getString("RES_VER_PATH", new Object[]{GameApplication.getGamePath()});
		File file = new File(path);
		if (!file.exists()) {
			logger.warn("res ver file:" + path + " do not exist, use -1");
		}
		else {
			BufferedReader r = null;
	        try {
	        	r = new BufferedReader(new FileReader(file));
				// A missing or non-numeric first line makes valueOf throw, which leaves the result
				// at -1.
				Integer readVer = Integer.valueOf(r.readLine());
				String readEncryptVer = r.readLine();
				String calcEncryptVer = EncryptUtil.MD5Purity(String.valueOf(readVer));
				if (readEncryptVer.equals(calcEncryptVer)) {
					logger.debug("encrypt string:" + readEncryptVer + " is correct to :" + readVer + ",use it!");
					resVer = readVer;
				}
				else {
					logger.warn("readEncryptVer:" + readEncryptVer + " is not same with calcEncryptVer:" + calcEncryptVer + ", use -1");
				}
			} catch (IOException | RuntimeException e) {
				logger.warn("read res ver exception" + e.toString());
			}
	        finally
			{
				try
				{
					if( r != null )
					{
						r.close();
					}
				}catch(IOException e)
				{
					logger.error("close res ver exception" + e.toString());
				}
			}
		}
		
		return resVer;
	}
	
	public void saveResource(ArrayList<File> files) {
		// Both the list and the version are read before the FileOutputStream below is opened,
		// because opening it truncates the file and would wipe them.
		ArrayList<File> currentfile = this.getResource();
		int i;
		for(i=0; i<files.size(); i++)
		{
			currentfile.add(files.get(i));
		}
		
		
		ArrayList<File> destfile = new ArrayList<File>();
		for(i=0; i<currentfile.size(); i++)
		{
			String path = currentfile.get(i).getAbsolutePath();
			boolean bNew = true;
			// Keeps the first File seen for each absolute path, so entries already recorded keep
			// their order and new ones follow; the check is quadratic in list size.
			for(int n=0; n<destfile.size(); n++)  // filter same path
			{
				if(path.equals(destfile.get(n).getAbsolutePath()) )
				{
					bNew = false;
					break;
				}
			}
			
			if(bNew )
			{
				destfile.add(currentfile.get(i));
			}
		}
		
		
		// A failed hash check returns -1, so the rewritten file then records -1 as its version.
		int resVer = getResourceVersion();
		
		String filePath = application.getString("RES_VER_PATH", new Object[]{GameApplication.getGamePath()});
		File file = new File(filePath);
		FileOutputStream fos = null;
		
		try {
			fos = new FileOutputStream(file);
			
			
			
			String encryptVer = EncryptUtil.MD5Purity(String.valueOf(resVer));
			
			fos.write(String.valueOf(resVer).getBytes());
			fos.write('\n');
			fos.write(encryptVer.getBytes());
			fos.write('\n');
			
			i=0;
			int nsize = destfile.size();
			while(i<nsize )
			{
				String path = destfile.get(i).getAbsolutePath();
				// Drops the game path and its slash: with game path /data/game, /data/game/a/b.png
				// is written as a/b.png; this relies on every file lying under the game path.
				String ss = path.substring( GameApplication.getGamePath().length()+1 );
				fos.write(ss.getBytes());
				fos.write('\n');
				logger.debug("saveResource:" + ss);
				i++;
			}
		} catch (IOException e) {
			logger.error("write res ver exception" + e.toString());
		}
		finally
		{
			try
			{
				if( fos != null )
				{
					fos.close();
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return;
	}
	
	
	public void saveResourceVersion(int resVer, boolean cover) {
		String filePath = application.getString("RES_VER_PATH", new Object[]{GameApplication.getGamePath()});
		File file = new File(filePath);
		FileOutputStream fos = null;
		
		// Opening the stream without append truncates the file anyway, so with either value of
		// cover the file ends up holding only the two header lines.
		if(file.exists() && cover )
			file.delete();
		
		try {
			fos = new FileOutputStream(file);
			
			String encryptVer = EncryptUtil.MD5Purity(String.valueOf(resVer));
			
			fos.write(String.valueOf(resVer).getBytes());
			fos.write('\n');
			fos.write(encryptVer.getBytes());
			fos.write('\n');
			
			fos.flush();
			logger.debug("saveResourceVersion:" + encryptVer + " with :" + resVer);
		} catch (IOException e) {
			logger.error("write res ver exception" + e.toString());
		}
		finally
		{
			try
			{
				if( fos != null )
				{
					fos.close();
				}
			}catch(IOException e)
			{
				logger.error("close res ver exception" + e.toString());
			}
		}
		
		return;
	}

	// bClean ： true 清除以前的文件，false：追加
	public void writeDataToVer(int resVer, ArrayList<File> list, boolean bClean)
	{
		String filePath = application.getString("RES_VER_PATH", new Object[]{GameApplication.getGamePath()});
		File file = new File(filePath);
		FileOutputStream fos = null;
		
		// Deleting before getResource makes that call find no file and return an empty list, which
		// is how bClean drops the earlier paths; appending keeps them.
		if(file.exists() && bClean)
			file.delete();

		ArrayList<File> currentfile = getResource();
		int i;
		
		// A null list adds nothing, so the call just rewrites the existing paths under the new
		// version.
		if(list != null)
		{
			for(i=0; i<list.size(); i++)
			{
				currentfile.add( list.get(i) );
			}
		}
		
		// filter same
		
		ArrayList<File> destfile = new ArrayList<File>();
		
		for(i=0; i<currentfile.size(); i++)
		{
			String path = currentfile.get(i).getAbsolutePath();
			boolean bNew = true;
			for(int n=0; n<destfile.size(); n++)  // filter same path
			{
				if(path.equals( destfile.get(n).getAbsolutePath() ) )
				{
					bNew = false;
					break;
				}
			}
			
			if(bNew)
			{
				destfile.add(currentfile.get(i));
			}
		}
		
		try {
			fos = new FileOutputStream(file);
			
			String encryptVer = EncryptUtil.MD5Purity(String.valueOf(resVer));
			
			fos.write(String.valueOf(resVer).getBytes());
			fos.write('\n');
			fos.write(encryptVer.getBytes());
			fos.write('\n');
			
			
			i=0;
			int nsize = destfile.size();
			while(i<nsize )
			{
				String path = destfile.get(i).getAbsolutePath();
				// Same relative-path rule as in saveResource, applied to the merged list under the
				// caller's version.
				String ss = path.substring( GameApplication.getGamePath().length()+1 );
				fos.write(ss.getBytes());
				fos.write('\n');
				logger.debug("saveResource:" + ss);
				i++;
			}
			fos.flush();
		} catch (IOException e) {
			logger.error("write res ver exception" + e.toString());
		}
		finally
		{
			try
			{
				if( fos != null )
				{
					fos.close();
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return;
	}
	
	
	
}
