// Stand-in for the Facebook SDK's link content: holds the title and the link to share.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
	public final String contentTitle;
	public final Uri contentUrl;

	private ShareLinkContent(Builder builder) {
		contentTitle = builder.title;
		contentUrl = builder.url;
	}

	public static class Builder {
		private String title;
		private Uri url;

		public Builder setContentTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentUrl(Uri url) {
			this.url = url;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
