// Stand-in for the host JAX-RS runtime's JSON4J entity provider: reads request bodies into
// com.ibm.json.java.JSONObject/OrderedJSONObject and writes JSON4J values (JSONObject, JSONArray)
// as JSON. Registered by JSON4JAutoDiscoverable.
package com.ibm.websphere.jaxrs.providers.json4j;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Provider
@Consumes({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN, MediaType.WILDCARD })
@Produces({ MediaType.APPLICATION_JSON, MediaType.WILDCARD })
public class JSON4JProvider implements MessageBodyReader<JSONObject>, MessageBodyWriter<JSONArtifact> {

	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return JSONObject.class.isAssignableFrom(type);
	}

	public JSONObject readFrom(Class<JSONObject> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
		return OrderedJSONObject.class.isAssignableFrom(type) ? OrderedJSONObject.parse(entityStream)
				: JSONObject.parse(entityStream);
	}

	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return JSONArtifact.class.isAssignableFrom(type);
	}

	public long getSize(JSONArtifact t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return -1;
	}

	public void writeTo(JSONArtifact t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
		t.serialize(entityStream);
	}
}
