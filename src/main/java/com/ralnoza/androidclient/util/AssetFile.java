/*
 * Resolves a logical file to a saved copy under a save directory, or else to a bundled asset, and
 * reads or writes it as a chain of pieces named path, path.#1, path.#2 and so on. Metadata
 * (modification time, expiry, name, mime type, owner, custom attribute) lives in a path.#p sidecar
 * text file, loaded lazily by the getters and rewritten by the setters. The two inner stream
 * classes join the pieces on reading and split them on writing, and when keys are set they encrypt
 * each written block with chained DES behind a length header that reading reverses. A realPath
 * starting with "/assets/" marks the asset case; writes go to savePath.
 */
package com.ralnoza.androidclient.util;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class AssetFile {
	private Resources resources;
	/**
	 * When a write would push the current piece past this many bytes, writeBuffer starts the next
	 * .#n piece.
	 */
	private final int MAX_FILE_SIZE = 1000000; //最大文件分割尺寸
	/**
	 * Either savePath or "/assets/" plus the asset path; every method checks that prefix to choose
	 * between assets and disk.
	 */
	private String realPath; //真实路径，如果保存路径中文件不存在，从assets中读取
	private String savePath; //指定的保存文件路径
	private String fileName = null;
	private String mimeType = null;
	/**
	 * Long.MIN_VALUE means unset; retrieveFileProperties stops reading the sidecar once both this
	 * and expire hold other values.
	 */
	private long lastModified = Long.MIN_VALUE;
	private long expire = Long.MIN_VALUE;
	private String owner = null;
	private String customAttribute; //自定义属性值
	private boolean propertiesRetrieved = false; //文件属性已从文件读取
	/**
	 * Applied in order when writing and in reverse when reading, so readers need the same array in
	 * the same order.
	 */
	private String[] keys; //加密/解密密钥，为空表示不加密
	
	/**
	 * @param fullPath ：文件完整路径，同时作为保存路径和真实路径
	 */
	public AssetFile(String fullPath) {
		// No Resources are kept, so this form is for files on disk.
		super();
		savePath = fullPath;
		realPath = fullPath;
	}
	
	/**
	 * @param path ：从assets中加载的文件路径
	 * @param resources
	 * @param saveDirectory ：下载文件/上传文件的保存目录
	 */
	public AssetFile(String path, Resources resources, String saveDirectory) {
		super();
		this.resources = resources;
		// The leading slash is stripped so both the asset lookup and the save path join see a
		// relative path.
		if(path.startsWith("/")) path = path.substring(1);
		if(saveDirectory!=null) {
			//saveDirectory改为目录格式结尾
			if(!saveDirectory.endsWith("/")) saveDirectory += "/";
			//保存路径
			savePath = saveDirectory + path;
			// An existing saved copy takes priority over the bundled asset.
			if(new File(savePath).exists()) { //如果保存文件存在
				//初始化真实路径
				realPath = savePath; //直接使用保存路径
				return;
			}
		}
		//判断是否assets文件是否存在
		try {
			// Opening and closing is the existence test for an asset; on failure realPath falls
			// back to savePath, which is null when saveDirectory was null, and exists() then
			// returns false.
			resources.getAssets().open(path).close();
			//初始化真实路径
			realPath = "/assets/" + path; //使用assets中的文件
		}
		catch(Throwable e) {
			realPath = savePath;
		}
	}
	
	/**
	 * 列出指定目录下的文件，文件名含.#的扩展文件不列出
	 * @param folder
	 * @param resources
	 * @param saveDirectory
	 * @return
	 */
	public static List<AssetFile> listFiles(String folder, Resources resources, String saveDirectory) {
		// The assets folder is listed only when the save directory gave no entries, so one listing
		// never mixes both sources.
		List<AssetFile> files = new ArrayList<AssetFile>();
		if(folder.startsWith("/")) folder = folder.substring(1);
		if(folder.endsWith("/")) folder = folder.substring(0, folder.length() - 1);
		//检索保存目录
		if(saveDirectory!=null) {
			if(!saveDirectory.endsWith("/")) saveDirectory += "/";
			File[] saveFiles = new File(saveDirectory + folder).listFiles();
			for(int i = 0; i < (saveFiles==null ? 0 : saveFiles.length); i++) {
				// Skipping names with ".#" drops both the .#n pieces and the .#p sidecars, so each
				// logical file is listed once.
				if(saveFiles[i].getName().indexOf(".#")==-1) { //不是文件分割扩展文件，例如xxx.#2
					files.add(new AssetFile(folder + "/" + saveFiles[i].getName(), resources, saveDirectory));
				}
			}
		}
		//检索assets目录
		if(files.isEmpty()) {
			try {
				String[] assetFiles = resources.getAssets().list(folder);
				for(int i=0; i<assetFiles.length; i++) {
					if(assetFiles[i].indexOf(".#")==-1) { //不是文件分割扩展文件，例如xxx.#2
						files.add(new AssetFile(folder + "/" + assetFiles[i], resources, saveDirectory));
					}
				}
			} catch (Throwable e) {
				
			}
		}
		return files;
	}
	
	public boolean exists() {
		// The asset prefix counts as existing because the constructor sets it only after the asset
		// opened.
		return realPath!=null && (realPath.startsWith("/assets/") || new File(realPath).exists());
	}
	
	public String getFileName() {
		retrieveFileProperties();
		return fileName;
	}
	
	public String getMimeType() {
		retrieveFileProperties();
		return mimeType;
	}
	
	public long lastModified() {
		retrieveFileProperties();
		return lastModified;
	}
	
	/**
	 * getInputStream sets the saved file's modification time on each open, so this reports the
	 * last read rather than the lastModified property.
	 */
	public long lastAccess() {
		return new File(savePath).lastModified();
	}
	
	public String getOwner() {
		retrieveFileProperties();
		return owner;
	}
	
	public String getCustomAttribute() {
		retrieveFileProperties();
		return customAttribute;
	}
	
	/**
	 * 返回文件是否过期
	 * @return
	 */
	public boolean isExpire() {
		retrieveFileProperties();
		// A negative expire, including the unset Long.MIN_VALUE, means the file never expires.
		return expire>=0 && expire<System.currentTimeMillis();
	}
	
	public long getExpire() {
		retrieveFileProperties();
		return expire;
	}
	
	public void setFileProperties(long lastModified, long expire, String fileName, String mimeType, String owner, String customAttribute) {
		retrieveFileProperties();
		this.lastModified = lastModified;
		this.expire = expire;
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.owner = owner;
		this.customAttribute = customAttribute;
		saveFileProperties(); //保存文件属性
	}
	
	public void setLastModified(long lastModified) {
		// Loading first matters: with expire still unset, the retrieve inside saveFileProperties
		// would otherwise read the sidecar and overwrite the new lastModified.
		retrieveFileProperties();
		this.lastModified = lastModified;
		saveFileProperties(); //保存文件属性
	}
	
	public void setCustomAttribute(String customAttribute) {
		// Writes only on a change: both null, or an equal non-null string, does nothing. A
		// non-null argument short-circuits past getCustomAttribute, so the retrieve inside is
		// still needed before comparing and saving.
		if((customAttribute!=null || getCustomAttribute()!=null) && (customAttribute==null || !customAttribute.equals(this.customAttribute))) {
			retrieveFileProperties();
			this.customAttribute = customAttribute;
			saveFileProperties(); //保存文件属性
		}
	}
	
	/**
	 * 从文件读取文件属性，文件名为保存文件名后面加扩展名 .#p
	 */
	private synchronized void retrieveFileProperties() {
		//初始化文件属性
		if(realPath==null || propertiesRetrieved || (lastModified!=Long.MIN_VALUE && expire!=Long.MIN_VALUE)) return;
		BufferedReader reader = null;
		try {
			if(realPath.startsWith("/assets/")) {
				reader = new BufferedReader(new InputStreamReader(resources.getAssets().open(realPath.substring("/assets/".length()) + ".#p"), "utf-8"));
			}
			else {
				// The sidecar holds six lines in order: lastModified, expire, file name, mime
				// type, owner, custom attribute, where an empty line means null.
				reader = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(realPath + ".#p"), "utf-8"));
			}
			lastModified = Long.parseLong(reader.readLine());
			expire = Long.parseLong(reader.readLine());
			fileName = reader.readLine();
			mimeType = reader.readLine();
			owner = reader.readLine();
			customAttribute = reader.readLine();
			if(fileName.equals("")) fileName = null;
			if(mimeType.equals("")) mimeType = null;
			if(owner.equals("")) owner = null;
			// A five-line sidecar leaves customAttribute null from readLine, hence the extra null
			// check here only.
			if(customAttribute!=null && customAttribute.equals("")) customAttribute = null;
			// A missing sidecar leaves this flag false, so every later getter tries to read it
			// again.
			propertiesRetrieved = true;
		}
		catch (FileNotFoundException e2) {
			
		}
		catch (Throwable e2) {
			e2.printStackTrace();
		}
		finally {
			try {
				reader.close();
			}
			catch (Throwable e) {
				
			}
		}
	}
	
	/**
	 * 保存文件属性
	 */
	private void saveFileProperties() {
		// No sidecar is written for assets; the file is rewritten whole, with empty lines for
		// nulls to match the parsing in retrieveFileProperties.
		if(savePath==null || realPath.startsWith("/assets/")) return;
		BufferedWriter writer = null;
		try {
			retrieveFileProperties(); //提取全部文件属性
			writer = new BufferedWriter(new OutputStreamWriter(new java.io.FileOutputStream(savePath + ".#p"), "utf-8"));
			writer.write("" + lastModified);
			writer.newLine();
			writer.write("" + expire);
			writer.newLine();
			writer.write(fileName==null ? "" : fileName);
			writer.newLine();
			writer.write(mimeType==null ? "" : mimeType);
			writer.newLine();
			writer.write(owner==null ? "" : owner);
			writer.newLine();
			writer.write((customAttribute==null ? "" : customAttribute));
			writer.newLine();
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		finally {
			try {
				writer.close();
			}
			catch (Throwable e) {
				
			}
		}
	}
	
	/**
	 * 删除文件
	 */
	public void delete() {
		// Deletes pieces from index 0 upward until the first one missing, then the sidecar, then
		// the parent directory if that left it empty.
		for(int i = 0; true; i++) {
			File actualFile = new File(savePath + (i==0 ? "" : (".#" + i))); //下载时的扩展文件
			if(actualFile.exists()) {
				actualFile.delete();
			}
			else {
				File file = new File(savePath + ".#p"); //文件属性
				if(file.exists()) {
					file.delete();
				}
				//文件夹为空，进行删除
				file = new File(savePath.substring(0, savePath.lastIndexOf("/")));
				File[] files = file.listFiles();
				if(files==null || files.length==0) {
					file.delete();
				}
				Log.d("AccsetFile", "delete file " + savePath + " " + (new File(savePath).exists() ? "failed" : "success"));
				return;
			}
		}
	}
	
	/**
	 * 重命名文件
	 * @param newFile
	 */
	public void renameTo(AssetFile newFile) {
		retrieveFileProperties();
		// Clearing the target first keeps leftover higher pieces of an older file from being read
		// as part of the renamed one.
		newFile.delete();
		//创建保存文件夹
		new File(newFile.savePath.substring(0, newFile.savePath.lastIndexOf('/'))).mkdirs();
		//重命名文件
		for(int i = 0; true; i++) {
			File oldFile = new File(savePath + (i==0 ? "" : (".#" + i))); //下载时的扩展文件
			if(oldFile.exists()) {
				oldFile.renameTo(new File(newFile.savePath + (i==0 ? "" : (".#" + i))));
			}
			else {
				File file = new File(savePath + ".#p"); //文件属性
				if(file.exists()) {
					file.delete();
				}
				break;
			}
		}
		// Both this object and newFile now point at the new path on disk, and the metadata loaded
		// above is written to the new sidecar.
		savePath = newFile.savePath;
		realPath = savePath;
		newFile.realPath = savePath;
		saveFileProperties();
	}
	
	/**
	 * 统计文件长度
	 * @return
	 */
	public long length() {
		// Sums the stored size of all pieces; with keys set this includes the 8-byte block headers
		// and encryption overhead, not the plain length.
		if(realPath==null) return 0;
		long totalLen = 0;
		for(int i = 0; true; i++) {
			if(realPath.startsWith("/assets/")) {
				try {
					InputStream fileIs = resources.getAssets().open(realPath.substring("/assets/".length()) + (i==0 ? "" : (".#" + i)));
					totalLen += fileIs.available();
					fileIs.close();
				} catch (Throwable e) {
					break;
				}
			}
			else {
				File f = new File(realPath + (i==0 ? "" : (".#" + i)));
				if(f.exists()) {
					totalLen += f.length();
				}
				else break;
			}
		}
		return totalLen;
	}
	
	public InputStream getInputStream() throws IOException, FileNotFoundException {
		//记录访问时间
		if(!realPath.startsWith("/assets/")) {
			// Setting the modification time here records the access that lastAccess reports.
			new File(realPath).setLastModified(System.currentTimeMillis());
		}
		return new FileInputStream();
	}
	
	public OutputStream getOutputStream() throws IOException, FileNotFoundException {
		//创建保存文件夹
		File file = new File(savePath.substring(0, savePath.lastIndexOf('/')));
		// mkdirs is retried up to 10 times until the directory exists.
		for(int i = 0; i < 10 && !file.exists(); i++) {
			file.mkdirs();
		}
		// After a write, reads come from the saved file even if the object started on an asset.
		realPath = savePath;
		return new FileOutputStream();
	}
	
	/**
	 * Reads the piece chain as one stream. count is the total stored size when the stream opens,
	 * and pos counts stored bytes consumed, so available() gives remaining stored bytes, not
	 * decrypted ones.
	 */
	private class FileInputStream extends InputStream {
		private int fileIndex = 0; //文件索引
		private InputStream inputStream = null; //当前打开的文件流
		private int pos = 0; //当前读取位置
		private int count; //可读取字节数
		private int decryptedCount = 0; //解密后的缓冲大小
		private int decryptedOffset = 0; //解密数据读取位置
		private byte[] decrypted; //加/解密缓冲
		
		/**
		 * 构造函数
		 * @throws IOException
		 * @throws FileNotFoundException
		 */
		public FileInputStream() throws IOException, FileNotFoundException {
			count = (int)length(); //文件可用字节数
			openInputStream(); //打开当前输入流
		}
		
		/**
		 * 打开输入流
		 * @throws IOException
		 * @throws FileNotFoundException
		 */
		private void openInputStream() throws IOException, FileNotFoundException {
			if(inputStream!=null) {
				inputStream.close();
			}
			if(realPath.startsWith("/assets/")) {
				inputStream = resources.getAssets().open(realPath.substring("/assets/".length()) + (fileIndex==0 ? "" : (".#" + fileIndex)));
			}
			else {
				inputStream = new java.io.FileInputStream(realPath + (fileIndex==0 ? "" : (".#" + fileIndex)));
			}
		}
		
		/*
		 * (non-Javadoc)
		 * @see java.io.InputStream#available()
		 */
		public int available() throws IOException {
			return count - pos;
		}
		
		/*
		 * (non-Javadoc)
		 * @see java.io.InputStream#skip(long)
		 */
		public long skip(long n) throws IOException {
			// The default skip reads through read(), so with keys set it skips decrypted bytes.
			return super.skip(n);
		}
		
		/**
		 * 从文件读取一个字节
		 */
		public int read() throws IOException {
			byte[] temp = new byte[]{-1};
			int len = read(temp, 0, 1);
			if(len>0) {
				return temp[0]&0xff;
			}
			else {
				return -1;
			}
		}
		
		/**
		 * 从文件读取
		 */
		public int read(byte[] b, int off, int len) throws IOException {
			if(keys==null) return readData(b, off, len);
			//读取并解密数据
			if(decryptedOffset >= decryptedCount) {
				if(available()<=0) return -1; //没有数据了
				decryptData();
			}
			// Returns at most what is left of the current block, so a caller can get fewer bytes
			// than len even before the end.
			int readLength = Math.min(len, decryptedCount - decryptedOffset);
			System.arraycopy(decrypted, decryptedOffset, b, off, readLength);
			decryptedOffset += readLength;
			return readLength;
		}
		
		/**
		 * 读取、解密数据
		 * @throws IOException
		 */
		private void decryptData() throws IOException {
			//读取加/解密缓冲大小
			decrypted = new byte[8]; //两个int
			fillBuffer(decrypted);
			// Each block starts with two ints, the stored length and then the plain length, as
			// FileOutputStream.write puts them.
			int desLength = BufferUtils.getInt(decrypted, new int[1]); //加密数据长度
			decryptedCount = BufferUtils.getInt(decrypted, new int[]{4}); //解密后数据长度
			//检查长度，疑似加密失败，应该是文件在上传的时候出了问题
			if(desLength > 1048576 || decryptedCount > 1048576) {
				throw new IOException();
			}
			//读取加密数据
			decrypted = new byte[desLength];
			fillBuffer(decrypted); //读满加密数据
			//解密数据
			try {
				// Keys are undone last to first, the reverse of the order write applied them.
				for(int i = keys.length - 1; i>=0; i--) {
					decrypted = DesUtils.desDecrypt(decrypted, keys[i], "DES");
				}
			}
			catch(Throwable e) {
				e.printStackTrace();
				throw new IOException(e);
			}
			decryptedOffset = 0;
		}
		
		/**
		 * 读满缓冲区
		 * @param buffer
		 * @throws IOException
		 */
		private void fillBuffer(byte[] buffer) throws IOException {
			for(int offset = 0; offset < buffer.length;) {
				int readLen = readData(buffer, offset, buffer.length - offset);
				// Running out of data in the middle of a header or block fails rather than
				// returning a partial block.
				if(readLen==-1) throw new IOException();
				offset += readLen;
			}
		}
		
		/**
		 * 读取加密的或原始数据
		 * @param b
		 * @param off
		 * @param len
		 * @return
		 * @throws IOException
		 */
		private int readData(byte[] b, int off, int len) throws IOException {
			if(available()<=0) return -1; //没有数据了
			// At the end of a piece the inner read gives -1, so the next .#n piece opens and the
			// same request is retried; if that piece is missing, -1 ends the stream.
			int readLength = inputStream.read(b, off, len);
			if(readLength>=0) {
				pos += readLength;
				return readLength;
			}
			else {
				try {
					fileIndex++; //文件索引加1
					openInputStream(); //打开当前输入流
					return readData(b, off, len);
				}
				catch(FileNotFoundException e) {
					
				}
			}
			return readLength;
		}
		
		/* (non-Javadoc)
		 * @see java.io.InputStream#close()
		 */
		public void close() throws IOException {
			inputStream.close();
		}
	}
	
	/**
	 * Splits written bytes across pieces, starting a new one when the current piece would pass
	 * MAX_FILE_SIZE; writeByteCount holds the bytes in the current piece.
	 */
	private class FileOutputStream extends OutputStream {
		private int writeByteCount = 0; //当前文件已写入字节数
		private int fileIndex = 0; //文件索引
		private OutputStream outputStream = null; //当前打开的文件流
		private boolean closed = false;
		
		/**
		 * 构造函数
		 * @throws IOException
		 * @throws FileNotFoundException
		 */
		public FileOutputStream() throws IOException, FileNotFoundException {
			openOutputStream(); //打开当前输出流
		}
		
		/**
		 * 打开输出流
		 * @throws IOException
		 * @throws FileNotFoundException
		 */
		private void openOutputStream() throws IOException, FileNotFoundException {
			if(outputStream!=null) {
				outputStream.close();
			}
			outputStream = new java.io.FileOutputStream(savePath + (fileIndex==0 ? "" : (".#" + fileIndex)));
		}
		
		public void flush() throws IOException {
			outputStream.flush();
		}
		
		/**
		 * 写一个字节
		 */
		public void write(int arg0) throws IOException {
			// Only the ranged write is supported; readString and saveString use that form.
			throw new IOException("not support");
		}
		
		/**
		 * 写入所有字节
		 */
		public void write(byte[] b) throws IOException {
			throw new IOException("not support");
		}
		
		/**
		 * 写入部分字节
		 */
		public void write(byte[] b, int off, int len) throws IOException {
			//写入数据
			if(keys==null) {
				writeBuffer(b, off, len);
				return;
			}
			//加密数据
			byte[] des = b;
			int desLength = len;
			try {
				for(int i = 0; i < keys.length; i++) {
					// Each key encrypts the previous output; after the first pass off goes back to
					// 0 because des is then a new array.
					des = DesUtils.desEncrypt(des, off, desLength, keys[i], "DES");
					off = 0;
					desLength = des.length;
				}
			}
			catch(Throwable e) {
				// A failure closes the stream and deletes every piece written so far along with
				// the sidecar.
				outputStream.close();
				delete(); //删除文件
				throw new IOException(e);
			}
			//写入加密数据大小缓冲
			byte[] temp = new byte[8];
			// Records the stored length and the plain length len, which decryptData reads back to
			// size its buffers.
			BufferUtils.putInt(desLength, temp, 0); //加密数据长度
			BufferUtils.putInt(len, temp, 4); //加密前数据大小
			writeBuffer(temp, 0, temp.length);
			//写入加密数据
			writeBuffer(des, 0, desLength);
		}
		
		private void writeBuffer(byte[] b, int off, int len) throws IOException {
			// Example: with 999990 bytes in the piece and len 30, 10 bytes fill it to 1000000, the
			// next piece opens and takes the other 20, and writeByteCount becomes 20.
			if(writeByteCount + len <= MAX_FILE_SIZE) {
				writeByteCount += len; //文件还未到尺寸，继续写入
				writeBytes(b, off, len);
				return;
			}
			//写入数据到临界点
			writeByteCount = MAX_FILE_SIZE - writeByteCount;
			if(writeByteCount>0) {
				writeBytes(b, off, writeByteCount);
			}
			//打开下一文件
			fileIndex++;
			openOutputStream();
			//写入剩余数据
			off += writeByteCount;
			writeByteCount = len - writeByteCount;
			writeBytes(b, off, writeByteCount);
		}
		
		/**
		 * 输出数据
		 * @param b
		 * @param off
		 * @param len
		 * @throws IOException
		 */
		private void writeBytes(byte[] b, int off, int len) throws IOException {
			try {
				outputStream.write(b, off, len);
			}
			catch(IOException e) {
				outputStream.close();
				delete(); //删除文件
				throw e;
			}
		}
		
		/* (non-Javadoc)
		 * @see java.io.OutputStream#close()
		 */
		public void close() throws IOException {
			if(closed) return;
			outputStream.close();
			closed = true;
			//删除多余文件
			for(int i = fileIndex + 1; true; i++) {
				File file = new File(savePath + ".#" + i);
				if(!file.exists()) return;
				file.delete();
			}
		}
	}
	
	/**
	 * 读取字符串
	 * @param charset
	 * @return
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public String readString(String charset) throws IOException, FileNotFoundException {
		InputStream is = getInputStream();
		// Sized from the remaining stored bytes and capped at 4096; for an empty file the size is
		// 0, the first read returns -1, and the result is an empty string.
		int bufferSize = Math.min(is.available(), 4096);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(bufferSize);
		try {
			byte[] buffer = new byte[bufferSize];
			// The loop stops on either 0 or -1.
			for(int l = is.read(buffer); l > 0; l = is.read(buffer)) {
				bos.write(buffer, 0, l);
			}
			return bos.toString(charset);
		}
		finally {
			bos.close();
			is.close();
		}
	}
	
	/**
	 * 保存字符串
	 * @param string
	 * @param charset
	 * @param expire
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void saveString(String string, String charset, long expire) throws IOException, FileNotFoundException {
		OutputStream os = getOutputStream();
		byte[] buffer = string.getBytes(charset);
		try {
			os.write(buffer, 0, buffer.length);
		}
		finally {
			os.close();
		}
		// Keeps the existing file name and clears the mime type, owner and custom attribute.
		setFileProperties(System.currentTimeMillis(), expire, getFileName(), null, null, null);
	}

	public String getRealPath() {
		return realPath;
	}
	
	/**
	 * Must be set before opening a stream, since both streams check keys on each read or write.
	 */
	public void setKeys(String[] keys) {
		this.keys = keys;
	}
}
