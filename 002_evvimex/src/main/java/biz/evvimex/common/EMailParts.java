/*
 * Holds the subject, an HTML body, a plain-text body and lists of inline and attached files for
 * one e-mail. Placeholders can then be filled in by chained calls to replaceInAllTexts.
 */
package biz.evvimex.common;

import biz.evvimex.common.exceptions.InvalidArgumentException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class EMailParts {
	public String Index_html;
	public String Index_txt;

	public final List<File> InlineFiles = new ArrayList<File>();
	public final List<File> Attachments = new ArrayList<File>();
	public String Subject;

	public EMailParts(final String email_subject, final String index_html, final String index_txt,
		final List<File> filesForInlineUse, final List<File> filesForAttachment) {
		VNC.AssertNotNullOrEmpty(email_subject, "email subject");

		// At least one of the two bodies must have text; the other may be null.
		if (StringUtils.isEmpty(index_html) && StringUtils.isEmpty(index_txt))
			throw new InvalidArgumentException("index_txt and index_html may not both be null or empty.");

		Subject = email_subject;
		Index_html = index_html;
		Index_txt = index_txt;

		// Null file lists are allowed, and the given entries are added to this object's own lists,
		// so later changes to the caller's lists do not show up here.
		if (filesForInlineUse != null) {
			InlineFiles.addAll(filesForInlineUse);
		}

		if (filesForAttachment != null) {
			Attachments.addAll(filesForAttachment);
		}
	}

	public EMailParts replaceInAllTexts(final String oldStuff, final String newStuff) {
		if (Index_html != null) {
			// Only the HTML body gets an escaped replacement; for example, replacing "{n}" with "A
			// & B" puts "A &amp; B" into the HTML but "A & B" into the text and subject.
			Index_html = Index_html.replace(oldStuff, StringEscapeUtils.escapeHtml4(newStuff));
		}

		if (Index_txt != null) {
			Index_txt = Index_txt.replace(oldStuff, newStuff);
		}

		if (Subject != null) {
			Subject = Subject.replace(oldStuff, newStuff);
		}

		// Returns this object so that several replacements can be chained.
		return this;
	}
}
