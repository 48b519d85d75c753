/*
 * Part of the stand-in for the app's server (the office system's server): attachments. The archive records (a list,
 * and a record form with a file and an image attachment field), the attachment editor (passport, processUploadFiles,
 * delete, deletaAll), the /fileUpload commands, downloads of the stored files, and the built-in file select, file
 * save, file download and image viewer pages.
 */
package stubserver;

import static stubserver.ReplacementServer.arr;
import static stubserver.ReplacementServer.obj;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class FileArea {
	static final long MAX_UPLOAD_SIZE = 1024 * 1024; //每个文件最大1M
	static final String UNALLOWED_EXTENSIONS = ",exe,bat,cmd,com,sh,vbs,apk,jar,"; //禁止上传的文件类型
	static final String[] FIELDS = {"attachments", "photos"}; //附件字段: 文件, 图片
	/** 通行证→上传: 上传到的记录和字段, 已完成的文件, 正在上传的文件 */
	private static final Map<String, Upload> UPLOADS = new ConcurrentHashMap<>();
	private static File uploadDirectory; //上传的文件保存在这里

	private static class Upload {
		final JSONObject record;
		final String field;
		final List<JSONObject> files = new ArrayList<>(); //已完成的文件{name, size, file}
		String name; //正在上传的文件
		long length;
		ByteArrayOutputStream data;

		Upload(JSONObject record, String field) {
			this.record = record;
			this.field = field;
		}
	}

	static void register(ReplacementServer server) throws Exception {
		uploadDirectory = Files.createTempDirectory("stubserver-uploads").toFile();
		uploadDirectory.deleteOnExit();
		for(String page : new String[]{"fileSelect", "imageSelect", "fileSave", "fileDownload", "imageViewer"}) server.route("/mobile/" + page + ".shtml", false, x -> x.server.page("/mobile/" + page));
		server.route("/archive/index.shtml", true, FileArea::index);
		server.route("/archive/edit.shtml", true, FileArea::edit);
		server.route("/archive/attachments.shtml", true, FileArea::attachments);
		server.route("/archive/download.shtml", true, FileArea::download);
		server.route("/fileUpload", false, FileArea::fileUpload);
	}

	/** 资料列表: 新建和每条资料都打开资料表单 */
	static Object index(Exchange x) throws Exception {
		JSONArray records = new JSONArray();
		for(JSONObject record : x.server.list("archive")) {
			records.put(obj("id", "archiveRecord", "elementInstances", arr(obj("id", "archiveLink", "href", "/archive/edit.shtml?id=" + record.optString("id"), "elementInstances",
					arr(obj("id", "archiveTitle", "value", record.optString("title")), obj("id", "archiveCount", "value", list(record, FIELDS[0]).length() + list(record, FIELDS[1]).length() + "个附件"))))));
		}
		return x.server.page("/archive/index", obj("id", "newArchive", "href", "/archive/edit.shtml"), obj("id", "archiveList", "recordCount", records.length(), "elementInstances", records));
	}

	/** 资料表单: 标题, 附件和图片字段; 新建时id为0, 第一次上传时由通行证建立记录 */
	static Object edit(Exchange x) throws Exception {
		JSONObject record = find(x, x.param("id"));
		if(x.param("id")!=null && record==null) return obj("systemPrompt", "资料不存在");
		String id = record==null ? "0" : record.optString("id");
		JSONArray fields = arr(obj("id", "title", "value", record==null ? "新建资料" : record.optString("title")));
		for(String field : FIELDS) {
			fields.put(obj("id", field, "editorURL", "/archive/attachments.shtml?id=" + id + "&field=" + field, "attachments", record==null ? new JSONArray() : attachments(x.server.site, record, field)));
		}
		return x.server.page("/archive/edit", obj("id", "archiveForm", "action", "/archive/edit.shtml", "method", "POST", "hiddenFields", arr(obj("id", id)), "elementInstances", fields));
	}

	/** 附件编辑器: attachmentSelector.action = passport, processUploadFiles, delete, deletaAll(客户端的拼写); 应答记录的附件列表 */
	static Object attachments(Exchange x) throws Exception {
		String action = x.param("attachmentSelector.action"), field = x.param("field");
		if(!Arrays.asList(FIELDS).contains(field)) return obj("error", "没有这个附件字段");
		JSONObject record = find(x, x.param("id"));
		boolean created = record==null && "0".equals(x.param("id"));
		if(created && "passport".equals(action)) record = x.server.addRecord("archive", obj("title", "新建资料", "user", x.session().optString("userName")));
		if(record==null) return obj("error", "资料不存在");
		if("passport".equals(action)) {
			String passport = UUID.randomUUID().toString().replace("-", "");
			UPLOADS.put(passport, new Upload(record, field));
			return obj("passport", passport, "maxUploadSize", MAX_UPLOAD_SIZE, "id", created ? record.getLong("id") : null);
		}
		synchronized(record) {
			JSONArray list = list(record, field);
			if("processUploadFiles".equals(action)) { //上传完成的文件并入记录
				List<String> names = Arrays.asList(String.valueOf(x.param("attachmentSelector.lastUploadFiles")).split("\\*"));
				JSONArray pending = record.optJSONArray("uploaded");
				for(int i=0; pending!=null && i<pending.length();) {
					JSONObject file = pending.getJSONObject(i);
					if(file.optString("field").equals(field) && names.contains(file.optString("name"))) list.put(pending.remove(i));
					else i++;
				}
			}
			else if("delete".equals(action)) {
				for(int i=list.length()-1; i>=0; i--) if(list.getJSONObject(i).optString("name").equals(x.param("attachmentSelector.selectedNames"))) list.remove(i);
			}
			else if("deletaAll".equals(action)) {
				record.put(field, new JSONArray());
			}
			return attachments(x.server.site, record, field);
		}
	}

	/** 上传命令: fileStart, 数据块(seek, validate, len), fileComplete, complete, cancel; 应答文本 */
	static Object fileUpload(Exchange x) throws Exception {
		Upload upload = UPLOADS.get(String.valueOf(x.param("passport")));
		String cmd = x.param("cmd"), answer = "OK";
		if(upload==null) answer = "INVALID_PASSPORT";
		else if("fileStart".equals(cmd)) {
			String name = x.param("fileName");
			long length = Long.parseLong(x.param("fileLength"));
			String extension = name.lastIndexOf('.')==-1 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			if(UNALLOWED_EXTENSIONS.contains("," + extension + ",")) answer = "UNALLOWED_FILE";
			else if(length>MAX_UPLOAD_SIZE) answer = "FILE_TOO_LARGE:" + MAX_UPLOAD_SIZE;
			else {
				upload.name = remoteName(upload, name);
				upload.length = length;
				upload.data = new ByteArrayOutputStream();
				answer = "OK:" + upload.name;
			}
		}
		else if(cmd==null) { //数据块: 从seek开始的len个字节, validate为每第10个字节(有符号)之和
			byte[] chunk = x.body;
			int validate = 0;
			for(int i=0; chunk!=null && i<chunk.length; i+=10) validate += chunk[i];
			if(upload.data==null || chunk==null || x.intParam("seek", -1)!=upload.data.size() || x.intParam("len", -1)!=chunk.length || x.intParam("validate", validate + 1)!=validate
					|| upload.data.size() + chunk.length>upload.length) {
				x.send(400, "text/plain; charset=UTF-8", "INVALID_DATA".getBytes(StandardCharsets.UTF_8));
				return null;
			}
			upload.data.write(chunk);
		}
		else if("fileComplete".equals(cmd)) {
			if(upload.data==null || upload.data.size()!=upload.length) answer = "INCOMPLETE";
			else {
				File file = File.createTempFile("upload", ".bin", uploadDirectory);
				file.deleteOnExit();
				Files.write(file.toPath(), upload.data.toByteArray());
				upload.files.add(obj("name", upload.name, "size", upload.length, "file", file.getPath(), "field", upload.field));
				upload.data = null;
			}
		}
		else if("complete".equals(cmd)) { //等待processUploadFiles并入记录
			UPLOADS.remove(x.param("passport"));
			synchronized(upload.record) {
				JSONArray pending = upload.record.optJSONArray("uploaded");
				if(pending==null) upload.record.put("uploaded", pending = new JSONArray());
				for(JSONObject file : upload.files) pending.put(file);
			}
		}
		else if("cancel".equals(cmd)) UPLOADS.remove(x.param("passport"));
		x.send(200, "text/plain; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
		return null;
	}

	/** 下载记录的附件: 带Content-Length、Content-Type和文件名 */
	static Object download(Exchange x) throws Exception {
		JSONObject record = find(x, x.param("id"));
		JSONArray list = record==null ? new JSONArray() : list(record, String.valueOf(x.param("field")));
		for(int i=0; i<list.length(); i++) {
			JSONObject attachment = list.getJSONObject(i);
			if(!attachment.optString("name").equals(x.param("name"))) continue;
			String type = URLConnection.guessContentTypeFromName(attachment.optString("name"));
			x.httpExchange.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(attachment.optString("name"), "UTF-8").replace("+", "%20"));
			x.send(200, type==null ? "application/octet-stream" : type, Files.readAllBytes(file(x.server.site, attachment).toPath()));
			return null;
		}
		return null;
	}

	/** 字段的附件列表[{name, size, url}]; 图片的地址带宽度和高度 */
	private static JSONArray attachments(File site, JSONObject record, String field) throws Exception {
		JSONArray result = new JSONArray();
		JSONArray list = list(record, field);
		for(int i=0; i<list.length(); i++) {
			JSONObject attachment = list.optJSONObject(i);
			File file = file(site, attachment);
			String name = attachment.optString("name");
			String url = "/archive/download.shtml?id=" + record.optString("id") + "&field=" + field + "&name=" + URLEncoder.encode(name, "UTF-8") +
					"&mobile.fileName=" + URLEncoder.encode(name, "UTF-8") + "&mobile.fileSize=" + file.length();
			BufferedImage image = name.matches("(?i).*\\.(jpg|jpeg|png|gif|bmp)") ? ImageIO.read(file) : null;
			if(image!=null) url += "&mobile.imageWidth=" + image.getWidth() + "&mobile.imageHeight=" + image.getHeight();
			result.put(obj("name", name, "size", file.length(), "url", url));
		}
		return result;
	}

	/** 附件的文件: 上传的在上传目录(绝对路径), 站点初始的相对于站点目录 */
	private static File file(File site, JSONObject attachment) {
		File file = new File(attachment.optString("file"));
		return file.isAbsolute() ? file : new File(site, attachment.optString("file"));
	}

	/** 同名文件(记录中已有或本次已上传的)改名为"名称(n).扩展名" */
	private static String remoteName(Upload upload, String name) throws Exception {
		List<String> names = new ArrayList<>();
		for(JSONArray list : new JSONArray[]{list(upload.record, upload.field), upload.record.optJSONArray("uploaded"), new JSONArray(upload.files)}) {
			for(int i=0; list!=null && i<list.length(); i++) names.add(list.optJSONObject(i).optString("name"));
		}
		int dot = name.lastIndexOf('.')==-1 ? name.length() : name.lastIndexOf('.');
		String remoteName = name;
		for(int n=1; names.contains(remoteName); n++) remoteName = name.substring(0, dot) + "(" + n + ")" + name.substring(dot);
		return remoteName;
	}

	private static JSONArray list(JSONObject record, String field) throws Exception {
		if(record.optJSONArray(field)==null) record.put(field, new JSONArray());
		return record.optJSONArray(field);
	}

	private static JSONObject find(Exchange x, String id) {
		for(JSONObject row : x.server.list("archive")) if(row.optString("id").equals(id)) return row;
		return null;
	}
}
