/*
 * Part of the stand-in for the app's server (the office system's server): media. A meeting record (records
 * "meeting") viewed with a PDF, a video (its play URL, the bytes with Range), an HTML field with a picture and a
 * link to an outside web site (the built-in browser page); and the meeting's minutes, a remote document opened for
 * editing and uploaded back, after which the form's save carries the upload task.
 */
package stubserver;

import static stubserver.ReplacementServer.arr;
import static stubserver.ReplacementServer.obj;

import java.io.File;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaArea {
	static final String FILES = "files/media/"; //站点中的媒体文件
	static final int PIECE = 1000; //文件分段发送, 每段字节数

	static void register(ReplacementServer server) {
		server.route("/media/view.shtml", true, MediaArea::view);
		server.route("/media/play.shtml", true, MediaArea::play);
		server.route("/media/files/", false, MediaArea::file);
		server.route("/mobile/webBrowser.shtml", false, x -> x.server.page("/mobile/webBrowser", NoticeArea.BACK));
		server.route("/media/edit.shtml", true, MediaArea::edit);
		server.route("/media/openDocument.shtml", true, MediaArea::openDocument);
		server.route("/media/save.shtml", true, MediaArea::save);
	}

	/** 会议记录: 标题、视频、HTML纪要、会议网站链接、纪要编辑链接和PDF文件 */
	static Object view(Exchange x) throws Exception {
		JSONObject meeting = meeting(x);
		if(meeting==null) return obj("systemPrompt", "会议不存在");
		String id = meeting.optString("id");
		JSONObject video = obj("url", "/media/play.shtml?id=" + id, "previewImageURL", "/media/files/" + meeting.optString("preview"), "width", meeting.optInt("videoWidth"),
				"height", meeting.optInt("videoHeight"), "duration", meeting.optInt("videoDuration"), "size", new File(x.server.site, FILES + meeting.optString("video")).length());
		return x.server.page("/media/view", NoticeArea.BACK, obj("id", "meetingTitle", "value", meeting.optString("title")), obj("id", "meetingVideo", "video", video),
				obj("id", "meetingNotes", "value", meeting.optString("notes")), obj("id", "meetingSite", "href", meeting.optString("site")),
				obj("id", "meetingDocument", "href", "/media/edit.shtml?id=" + id), obj("id", "meetingPdf", "value", "/media/files/" + meeting.optString("pdf")));
	}

	/** 视频的播放地址 */
	static Object play(Exchange x) {
		JSONObject meeting = meeting(x);
		return meeting==null ? obj("systemPrompt", "会议不存在") : obj("url", "/media/files/" + meeting.optString("video"));
	}

	/** 站点文件, 支持Range(206); 分段发送, 客户端每次读到的常是一段 */
	static Object file(Exchange x) throws Exception {
		String name = x.httpExchange.getRequestURI().getPath().substring("/media/files/".length());
		File file = new File(x.server.site, FILES + name);
		if(name.contains("..") || !file.isFile()) return null;
		byte[] bytes = Files.readAllBytes(file.toPath());
		int start = 0, end = bytes.length - 1, status = 200;
		String range = x.httpExchange.getRequestHeaders().getFirst("Range");
		if(range!=null && range.startsWith("bytes=")) {
			String[] ends = range.substring("bytes=".length()).split("-", -1);
			start = Integer.parseInt(ends[0]);
			if(!ends[1].isEmpty()) end = Math.min(end, Integer.parseInt(ends[1]));
			status = 206;
			x.httpExchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
		}
		String type = name.endsWith(".mp4") ? "video/mp4" : URLConnection.guessContentTypeFromName(name);
		x.httpExchange.getResponseHeaders().set("Content-Type", type==null ? "application/octet-stream" : type);
		x.httpExchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		x.httpExchange.sendResponseHeaders(status, end - start + 1);
		try(OutputStream out = x.httpExchange.getResponseBody()) {
			for(int i=start; i<=end; i+=PIECE) {
				out.write(bytes, i, Math.min(PIECE, end + 1 - i));
				out.flush();
				Thread.sleep(2);
			}
		}
		x.sent = true;
		return null;
	}

	/** 会议纪要表单: 编辑正文(远程文档, 上传后保存) */
	static Object edit(Exchange x) {
		JSONObject meeting = meeting(x);
		if(meeting==null) return obj("systemPrompt", "会议不存在");
		return x.server.page("/media/edit", obj("id", "documentForm", "action", "/media/save.shtml", "method", "POST", "hiddenFields", arr(obj("id", meeting.optString("id"))),
				"elementInstances", arr(obj("id", "documentTitle", "value", meeting.optString("title")),
						obj("id", "documentEdit", "href", "javascript:DocumentUtils.openRemoteDocument('edit', '', 'FormUtils.doAction(\"save\")', 'openDocument')"))));
	}

	/**
	 * 文档命令edit: 应答纪要文件, 头mobile.uploadPassportURL为会话密钥DES加密的上传通行证地址(带taskId)。纪要作为附件
	 * 保存在一条资料记录(records "archive")中, 通行证和上传由资料的附件编辑器和/fileUpload(FileArea)处理
	 */
	static Object openDocument(Exchange x) throws Exception {
		JSONObject meeting = meeting(x);
		if(meeting==null || !"edit".equals(x.param("documentCommand"))) return obj("systemPrompt", "无效的文档命令");
		String taskId;
		synchronized(meeting) {
			if(!meeting.has("archiveId")) meeting.put("archiveId", x.server.addRecord("archive", obj("title", meeting.optString("title") + "纪要")).getLong("id"));
			meeting.put("lastTask", meeting.optInt("lastTask") + 1);
			taskId = meeting.optString("id") + "-" + meeting.optInt("lastTask");
		}
		String passportURL = "/archive/attachments.shtml?id=" + meeting.optString("archiveId") + "&field=attachments&attachmentSelector.action=passport&taskId=" + taskId;
		x.httpExchange.getResponseHeaders().set("mobile.uploadPassportURL", ReplacementServer.des(passportURL, x.session().getString("desKey")));
		x.httpExchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + meeting.optString("document") + "\"");
		x.send(200, "application/msword", Files.readAllBytes(document(x, meeting).toPath()));
		return null;
	}

	/** 保存纪要表单: 带上传任务(mobile.remoteDocumentTask)时, 资料记录中上传完成的纪要成为会议的纪要, 任务记入documentTask */
	static Object save(Exchange x) throws Exception {
		JSONObject meeting = meeting(x);
		if(meeting==null) return obj("systemPrompt", "会议不存在");
		String task = x.param("mobile.remoteDocumentTask");
		synchronized(meeting) {
			JSONObject archive = null;
			for(JSONObject record : x.server.list("archive")) if(task!=null && record.optString("id").equals(meeting.optString("archiveId"))) archive = record;
			JSONArray uploaded = archive==null ? null : archive.optJSONArray("uploaded");
			for(int i=0; uploaded!=null && i<uploaded.length(); i++) meeting.put("documentFile", uploaded.getJSONObject(i).optString("file"));
			if(uploaded!=null) archive.remove("uploaded");
			meeting.putOpt("documentTask", task);
		}
		return obj("systemPrompt", "纪要已保存");
	}

	/** 纪要当前的文件: 上传的, 或站点中初始的 */
	static File document(Exchange x, JSONObject meeting) {
		return meeting.has("documentFile") ? new File(meeting.optString("documentFile")) : new File(x.server.site, FILES + meeting.optString("document"));
	}

	private static JSONObject meeting(Exchange x) {
		for(JSONObject meeting : x.server.list("meeting")) if(meeting.optString("id").equals(x.param("id"))) return meeting;
		return null;
	}
}
