// Stand-in for the Zimbra server: the in-memory records (accounts, mailbox items, uploads) kept by ZimbraStandIn.
package stubs.zimbra;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import biz.evvimex.zimbraconnector.zimbraMail.InviteComponent;
import biz.evvimex.zimbraconnector.zimbraMail.MailDataSource;

final class Items {
	private Items() {
	}

	static class Domain {
		String id, name;
	}

	static class DistributionList {
		String id, name;
		final List<String> members = new ArrayList<>();
	}

	/** An account with its attributes and its mailbox. */
	static class Account {
		String id, name, password;
		final Map<String, List<String>> attrs = new LinkedHashMap<>();
		final Map<String, Item> items = new LinkedHashMap<>();
		final Map<String, MailDataSource> dataSources = new LinkedHashMap<>();
		/** "<data source id> <UID>" of each message imported from a data source */
		final Set<String> imported = new HashSet<>();
		int nextId = 257;
		int change = 1;

		String newId() {
			return String.valueOf(nextId++);
		}

		String attr(String n) {
			List<String> values = attrs.get(n);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		void set(String n, String value) {
			List<String> values = new ArrayList<>();
			values.add(value);
			attrs.put(n, values);
		}
	}

	static class Item {
		String id, l;
		final Set<String> tags = new HashSet<>();
	}

	static class FolderItem extends Item {
		String uuid, name, view;
		String f = "";
	}

	static class TagItem extends Item {
		String name;
		Byte color;
		String rgb;
	}

	static class ContactItem extends Item {
		final Map<String, String> attrs = new LinkedHashMap<>();
		/** attribute name → uploaded file (contact image), numbered as parts 1, 2, … */
		final Map<String, Part> files = new LinkedHashMap<>();
	}

	static class MessageItem extends Item {
		String cid, mid, su;
		String f = "";
		Long autoSendTime;
		/** addresses as {t, a, p} */
		final List<String[]> e = new ArrayList<>();
		Part body;
		List<Part> atts = new ArrayList<>();
	}

	static class AppointmentItem extends Item {
		String uid;
		int ms, rev;
		Invite inv;
	}

	static class Invite {
		int id, seq;
		String mid, su;
		InviteComponent comp;
		long s, e;
		Part body;
		List<Part> atts = new ArrayList<>();
	}

	/** A MIME part: text (content), file (data) or multipart (mp). */
	static class Part {
		String ct, cd, filename, content;
		byte[] data;
		final List<Part> mp = new ArrayList<>();
	}
}
