/*
 * Holds an email's subject, HTML and plain-text bodies, inline files and attachments in public
 * mutable fields. The constructor needs a subject and at least one non-empty body;
 * replaceInAllTexts fills a placeholder in place across all three texts.
 */
package biz.evvimex.common;

import biz.evvimex.common.exceptions.InvalidArgumentException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class EMailParts {
	public String Index_txt;
	public String Index_html;
	public final List<File> InlineFiles = new ArrayList<>();
	public final List<File> Attachments = new ArrayList<>();
	public String Subject;

	public EMailParts(final String Subject, final String index_html, final String index_txt, final List<File> inlineFiles,
			final List<File> attachments) {
		VNC.AssertNotNullOrEmpty(Subject, "email subject");

		if (StringUtils.isEmpty(index_html) && StringUtils.isEmpty(index_txt))
			throw new InvalidArgumentException("index_txt and index_html may not both be null or empty.");
		this.Subject = Subject;

		this.Index_html = index_html;
		this.Index_txt = index_txt;
		// Null lists leave the fields empty; given lists are copied.
		if (inlineFiles != null) {
			InlineFiles.addAll(inlineFiles);
		}
		if (attachments != null) {
			Attachments.addAll(attachments);
		}
	}

	public EMailParts replaceInAllTexts(final String search, final String replacement) {
		if (Index_html != null)
			this.Index_html = Index_html.replace(search, StringEscapeUtils.escapeHtml4(replacement));
		if (Index_txt != null)
			this.Index_txt = Index_txt.replace(search, replacement);
		if (Subject != null)
			this.Subject = Subject.replace(search, replacement);
		return this;
	}
}
