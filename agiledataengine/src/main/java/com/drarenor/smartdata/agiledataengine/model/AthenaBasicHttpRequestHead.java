/*
 * Holds the header values sent with an HTTP request: client agent, locale, user and proxy tokens,
 * tenant, router key, source, message ID and content type. Lombok generates only getters, so the
 * hand-written setters are the only mutators, and each returns this so calls can be chained. The
 * constructors differ in which fields they seed, and only some of them copy userToken into token.
 */
package com.drarenor.smartdata.agiledataengine.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class AthenaBasicHttpRequestHead {
	
	private static final long serialVersionUID = 5146518154657372801L;
	
	/**
	 * Kept unless the four-argument constructor or setClientAgent replaces it.
	 */
	private String clientAgent = "webplatform";
	
	private String locale;
	
	private String userToken;
	
	private String tenantId;
	
	private String proxyToken;
	
	private String token;
	
	private String routerKey;
	
	private String source;
	
	private Boolean locally;
	
	private String messageId;
	
	private String contentType = "application/json; charset=UTF-8";
	
	/**
	 * Locale and userToken start as empty strings instead of null. Every other field without an
	 * initializer stays null.
	 */
	public AthenaBasicHttpRequestHead() {
		this.locale = "";
		this.userToken = "";
	}
	
	public AthenaBasicHttpRequestHead(String userToken) {
		// Calling this() first sets locale to an empty string, and the given token then replaces
		// the empty userToken.
		this();
		this.userToken = userToken;
	}
	
	@Deprecated
	public AthenaBasicHttpRequestHead(String locale, String userToken) {
		// This constructor does not chain to this(), so token stays null here.
		this.locale = locale;
		this.userToken = userToken;
	}
	
	public AthenaBasicHttpRequestHead(String tenantId, String locale, String userToken) {
		this.tenantId = tenantId;
		this.locale = locale;
		this.userToken = userToken;
		// Token is set to the same value as userToken. A later setUserToken call does not change
		// token.
		this.token = userToken;
	}
	
	public AthenaBasicHttpRequestHead(String clientAgent,String locale, String userToken,String tenantId) {
		this.clientAgent = clientAgent;
		this.locale = locale;
		this.userToken = userToken;
		this.token = userToken;
		this.tenantId = tenantId;
	}
	
	/**
	 * Returns this so setters can be chained, for example new
	 * AthenaBasicHttpRequestHead(t).setTenantId(id).setLocale(l).
	 */
	public AthenaBasicHttpRequestHead setClientAgent(final String clientAgent) {
		this.clientAgent = clientAgent;
		return this;
	}
	
	public AthenaBasicHttpRequestHead setLocale(final String locale) {
		this.locale = locale;
		return this;
	}
	
	public AthenaBasicHttpRequestHead setUserToken(final String userToken) {
		this.userToken = userToken;
		return this;
	}
	
	public AthenaBasicHttpRequestHead setTenantId(final String tenantId) {
		this.tenantId = tenantId;
		return this;
	}
	
	public AthenaBasicHttpRequestHead setProxyToken(final String proxyToken) {
		this.proxyToken = proxyToken;
		return this;
	}
	
	public AthenaBasicHttpRequestHead setToken(final String token) {
		this.token = token;
		return this;
	}
	
	public AthenaBasicHttpRequestHead setRouterKey(final String routerKey) {
		this.routerKey = routerKey;
		return this;
	}
	
	public AthenaBasicHttpRequestHead setSource(final String source) {
		this.source = source;
		return this;
	}
	
	public AthenaBasicHttpRequestHead setLocally(final Boolean locally) {
		this.locally = locally;
		return this;
	}
	
	public AthenaBasicHttpRequestHead setMessageId(final String messageId) {
		this.messageId = messageId;
		return this;
	}
	
	public AthenaBasicHttpRequestHead setContentType(final String contentType) {
		this.contentType = contentType;
		return this;
	}
}
