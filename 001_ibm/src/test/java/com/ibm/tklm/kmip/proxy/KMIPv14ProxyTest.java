/*
 * Tests the 1.4 client proxy, the client library and several payload classes without a server.
 * AnsweringTransport plays the server: it parses each outgoing TTLV message, keeps it in the
 * received field, and answers every batch item with answer(). The tests then assert both on what
 * the client returns and on what received shows was actually sent. Other tests build adapters from
 * properties that name the service class, or build response payloads from lists of fields, and
 * check what they read back.
 */
package com.ibm.tklm.kmip.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.adapter.KLMAdapter;
import com.ibm.tklm.kmip.adapter.KMIPService;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Link;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.kmip.managedobjects.KMIPOpaqueObject;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPCreateRequest;
import com.ibm.tklm.kmip.payloads.KMIPCreateResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetResponse;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11QueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11QueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11RekeyKeyPairResponse;
import com.ibm.tklm.kmip.payloads.KMIPv12QueryResponse;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.transport.Transport;
import com.ibm.tklm.server.api.kmip.KMIP;

class KMIPv14ProxyTest {

	/**
	 * Set by AnsweringTransport on every send; JUnit builds a new test instance for each test
	 * method, so a test only ever sees its own requests here.
	 */
	private KMIPMessage received;

	/** A Create built by the 1.4 client goes out as TTLV, is parsed back, and its answer reaches the client. */
	@Test
	void createRequestParsesBackToSameOperationAndAttributes() throws Exception {
		KMIPv14Proxy proxy = new KMIPv14Proxy();
		proxy.setTransport(new AnsweringTransport());
		// The attributes are put in the request in this order, and the checks on the parsed
		// request expect the same order.
		KMIPAttribute[] attributes = {
				new KMIPAttribute("Cryptographic Algorithm", null, new KMIPDataEnumeration(0x42000B, 3)),
				new KMIPAttribute("Cryptographic Length", null, new KMIPDataInteger(0x42000B, 256)),
				new KMIPAttribute("Name", null, new Name("key-one", 1)) };

		// KEY-1 comes from AnsweringTransport.answer, so the identifier has travelled through an
		// encoded response.
		assertEquals("KEY-1", proxy.create(2, null, attributes, null));

		// A minor version of 4 shows that the header was written for protocol 1.4.
		assertEquals(4, received.getHeader().getProtocolVersion().getMinor().intValue());
		KMIPBatchItem bi = received.getBatchItems().get(0);
		// Create goes out as operation number 1.
		assertEquals(1, bi.getOperation().intValue());
		KMIPCreateRequest req = (KMIPCreateRequest) bi.getPayload();
		// The object type 2 passed to create must come back unchanged.
		assertEquals(2, req.getObjectType().intValue());
		KMIPAttribute[] parsed = req.getAttributes();
		assertEquals(3, parsed.length);
		assertEquals("Cryptographic Algorithm", parsed[0].getName());
		assertEquals(3, parsed[0].getValueDataEnumeration().getValue());
		assertEquals(256, parsed[1].getValueDataInteger().getValue());
		assertEquals("key-one", ((Name) parsed[2].getValue()).getName());
	}

	/** Each adapter a listener start or refresh builds serves requests, not only the first in the JVM. */
	@Test
	void secondAdapterServesDiscoverVersions() throws Exception {
		Properties props = new Properties();
		props.setProperty("KMIPService", KMIPService.class.getName());
		// The first adapter is initialised and then dropped; only the second one is asked, so a
		// setup that worked only for the first init would fail here.
		new KLMAdapter().init(props);
		KLMAdapter second = new KLMAdapter();
		second.init(props);

		KMIPBatchItem bi = new KMIPBatchItem(new KMIPv11DiscoverVersionsRequest(), null, null);
		KMIPv11DiscoverVersionsResponse res = (KMIPv11DiscoverVersionsResponse) second.discoverVersions(bi, null);
		assertFalse(res.getProtocolVersions().isEmpty());
	}

	/** A service below v1.3 answers a query that is not v1.4. */
	@Test
	void olderServiceAnswersQuery() throws Exception {
		Properties props = new Properties();
		props.setProperty("KMIPService", KMIPService.class.getName());
		KLMAdapter adapter = new KLMAdapter();
		adapter.init(props);

		// Only the first query flag is true, and at least one operation must be listed in the
		// answer.
		KMIPBatchItem bi = new KMIPBatchItem(new KMIPv11QueryRequest(true, false, false, false, false, false), null, null);
		KMIPv11QueryResponse res = (KMIPv11QueryResponse) adapter.query(bi, null);
		assertTrue(res.getOperations().length > 0);
	}

	/** A batch whose sending failed is not sent again with the next batch. */
	@Test
	void batchAfterFailedSendCarriesOnlyItsOwnRequest() throws Exception {
		KMIPv14Proxy proxy = new KMIPv14Proxy();
		// This transport throws an IOException on its first send and answers normally after that;
		// calls counts the sends.
		proxy.setTransport(new AnsweringTransport() {
			int calls;

			public InputStream invokeStream(byte[] out) throws Exception {
				if (calls++ == 0) {
					throw new IOException("connection refused");
				}
				return super.invokeStream(out);
			}
		});
		KMIPAttribute[] attributes = {
				new KMIPAttribute("Cryptographic Algorithm", null, new KMIPDataEnumeration(0x42000B, 3)),
				new KMIPAttribute("Cryptographic Length", null, new KMIPDataInteger(0x42000B, 256)) };

		proxy.startBatch();
		proxy.create(2, null, attributes, null);
		// The failed send has to come out of processBatch as a KMIPProxyException.
		assertThrows(KMIPProxyException.class, () -> proxy.processBatch());

		proxy.startBatch();
		proxy.create(2, null, attributes, null);
		// Each batch holds one create, so the server side must see exactly one item; if the failed
		// batch's item were still queued it would see two.
		assertEquals(1, proxy.processBatch().length);
		assertEquals(1, received.getBatchItems().size());
	}

	/** A usage mask holding a KMIP 1.4 bit (Authenticate) that the name table lacks goes out like any other. */
	@Test
	void createWithUnnamedUsageMaskBit() throws Exception {
		KMIPv14Proxy proxy = new KMIPv14Proxy();
		proxy.setTransport(new AnsweringTransport());
		KMIPAttribute[] attributes = {
				new KMIPAttribute("Cryptographic Algorithm", null, new KMIPDataEnumeration(0x42000B, 3)),
				new KMIPAttribute("Cryptographic Length", null, new KMIPDataInteger(0x42000B, 256)),
				new KMIPAttribute("Cryptographic Usage Mask", null, new KMIPDataInteger(0x42000B, 0x00100000)) };

		// The mask must reach the server as the same integer in the third attribute, even though
		// the name table lacks this bit.
		assertEquals("KEY-1", proxy.create(2, null, attributes, null));
		assertEquals(0x00100000, ((KMIPCreateRequest) received.getBatchItems().get(0).getPayload())
				.getAttributes()[2].getValueDataInteger().getValue());
	}

	/** A Rekey Key Pair answer naming both keys by the plain identifier tag lists the private key first. */
	@Test
	void rekeyKeyPairPlainIdentifiersArePrivateThenPublic() throws Exception {
		ArrayList<KMIPDataTypeObject> fields = new ArrayList<KMIPDataTypeObject>();
		fields.add(new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, "PRIVATE-1"));
		fields.add(new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, "PUBLIC-1"));

		// Both identifiers use the one tag, so only their order tells them apart; the two ints
		// give the range of fields to parse, here the whole list.
		KMIPv11RekeyKeyPairResponse res = new KMIPv11RekeyKeyPairResponse(new ParsingContext(), fields, 0, fields.size());

		assertEquals("PRIVATE-1", res.getPrivateKeyUniqueIdentifier());
		assertEquals("PUBLIC-1", res.getPublicKeyUniqueIdentifier());
	}

	/** A Query answer listing Attestation Types keeps each type's value. */
	@Test
	void queryResponseKeepsAttestationTypes() throws Exception {
		ArrayList<KMIPDataTypeObject> fields = new ArrayList<KMIPDataTypeObject>();
		// One enumeration of value 2 under this raw tag, which getAttestationType must read back
		// as the first element of a list.
		fields.add(new KMIPDataEnumeration(0x4200C7, 2));

		ParsingContext context = new ParsingContext();
		// The context is set to version 1.2 before the 1.2 query response is built from it.
		context.setVersion(new KMIPProtocolVersion(1, 2));

		KMIPv12QueryResponse res = new KMIPv12QueryResponse(context, fields, 0, fields.size());

		assertEquals(Integer.valueOf(2), res.getAttestationType().get(0));
	}

	/** A Link put into a response's attribute container is listed among its attributes. */
	@Test
	void responseAttributeContainerListsLink() throws Exception {
		// Link type 4 and the linked identifier are passed as given; only the identifier is
		// checked.
		KMIPAttributeContainerResponse container = new KMIPAttributeContainerResponse(
				new KMIPAttribute("Link", null, new Link(4, "PUBLIC-1")));

		assertEquals("PUBLIC-1", ((Link) container.getAttributes().get(0).getValue()).getLinkedObjectIdentifier());
	}

	/** The client library asks for each object wrapped by the wrapping key given for it. */
	@Test
	void clientLibraryGetAsksForWrappingKey() throws Exception {
		KMIPClientLibrary lib = new KMIPClientLibrary();
		// Overrides answer so that every item gets a Get response for an opaque object instead of
		// a Create response.
		lib.setTransport(new AnsweringTransport() {
			KMIPResponsePayload answer() throws Exception {
				return new KMIPGetResponse(KMIP.OBJECT_TYPE_OPAQUE_OBJECT, "OBJ-1", new KMIPOpaqueObject(1, new byte[] { 1 }));
			}
		});

		// One object identifier and one wrapping key identifier sit at the same index, and exactly
		// one result must come back.
		assertEquals(1, lib.get(new String[] { "OBJ-1" }, new String[] { "KEK-1" }).length);
		KMIPGetRequest req = (KMIPGetRequest) received.getBatchItems().get(0).getPayload();
		// The wrapping key identifier has to arrive in the request's key wrapping specification.
		assertEquals("KEK-1", req.getKeyWrappingSpecification().getEncryptionKeyUniqueIdentifier());
	}

	/** Request items built locally pass the input check, alone or several in one body. */
	@Test
	void builtBatchItemsPassInputCheck() throws Exception {
		// checkInput returns normally when the item passes, and any exception fails the test; this
		// covers a body with one item and a body with two.
		KMIPBatchItem.createBody(new KMIPv11DiscoverVersionsRequest()).get(0).checkInput();
		for (KMIPBatchItem bi : KMIPBatchItem.createBody(new KMIPv11DiscoverVersionsRequest(), new KMIPv11DiscoverVersionsRequest())) {
			bi.checkInput();
		}
	}

	/** Answers every request item with answer(): a Create response for KEY-1. */
	private class AnsweringTransport implements Transport {
		/**
		 * This is the default answer; the anonymous transports in the tests override it to answer
		 * with other payloads.
		 */
		KMIPResponsePayload answer() throws Exception {
			return new KMIPCreateResponse(2, "KEY-1", null);
		}

		public void configure(Properties props) {
		}

		public void close() {
		}

		/**
		 * Parses the outgoing bytes with the configured parser and keeps the message in received,
		 * then encodes a response whose header is built from the request's header.
		 */
		public InputStream invokeStream(byte[] out) throws Exception {
			received = KMIPConfig.getInstance().getParser()
					.parseMessage(new TTLVDecoder().decode(new ByteArrayInputStream(out)));
			ArrayList<KMIPBatchItem> items = new ArrayList<KMIPBatchItem>();
			for (KMIPBatchItem bi : received.getBatchItems()) {
				// Each answer keeps the request item's operation and unique message ID, so the
				// client can match answers to its requests.
				items.add(new KMIPBatchItem(bi.getOperation(), bi.getUniqueMessageID(), answer()));
			}
			KMIPMessage res = new KMIPMessage(KMIPHeader.createResponseHeader(received.getHeader()), items);
			return new ByteArrayInputStream(new TTLVEncoder().encode(res.getKMIPStruct()));
		}
	}
}
