package com.ibm.tklm.server.api;

/**
 * Marker interface for components included in the KLM API
 */
public interface KLMService {
}
