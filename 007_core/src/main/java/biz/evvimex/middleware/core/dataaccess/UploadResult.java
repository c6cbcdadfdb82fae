package biz.evvimex.middleware.core.dataaccess;

import java.util.List;

/**
 * Reply of the Zimbra upload servlet (fmt=raw,extended), filled by Gson in ZimbraInstance.user_uploadFile.
 */
public class UploadResult {

	public int status;
	public String clientToken;
	public List<MimePart> mp;

	public static class MimePart {
		public String aid;
		public String ct;
		public String filename;
		public long s;
	}
}
