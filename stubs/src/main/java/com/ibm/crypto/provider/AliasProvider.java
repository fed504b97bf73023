// Stand-in support for the vendor JDK's JCA/JSSE providers (IBMJCE, IBMJCEFIPS, IBMJSSE2): a provider that
// offers the services of the JDK's providers (and BouncyCastle) under its own name, plus the vendor's
// algorithm names as aliases. Each service hands its work to the original provider's implementation.
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class AliasProvider extends Provider {

	private static final long serialVersionUID = 1L;

	private final transient Set<String> taken = new HashSet<String>();
	private final boolean wrapPublicKeys;

	/** wrapPublicKeys: key pair generators return X509Key public keys (RSA, EC, DSA). */
	protected AliasProvider(String name, String version, String info, boolean wrapPublicKeys) {
		super(name, version, info);
		this.wrapPublicKeys = wrapPublicKeys;
	}

	/** The JDK provider of that name, or null. */
	protected static Provider jdk(String name) {
		return Security.getProvider(name);
	}

	/** BouncyCastle: the registered one, or a private instance. */
	protected static Provider bc() {
		Provider p = Security.getProvider("BC");
		return p != null ? p : new BouncyCastleProvider();
	}

	/** Offers every service of the provider (of the given types, or all when null) not offered yet. */
	protected final void copyServices(Provider from, Set<String> types) {
		if (from == null)
			return;
		Map<String, List<String>> aliases = new HashMap<String, List<String>>();
		Map<String, Map<String, String>> attrs = new HashMap<String, Map<String, String>>();
		for (Map.Entry<Object, Object> e : from.entrySet()) {
			if (!(e.getKey() instanceof String) || !(e.getValue() instanceof String))
				continue;
			String k = (String) e.getKey();
			String v = (String) e.getValue();
			if (k.startsWith("Alg.Alias.")) {
				String rest = k.substring("Alg.Alias.".length());
				int dot = rest.indexOf('.');
				if (dot > 0)
					aliases.computeIfAbsent(key(rest.substring(0, dot), v), x -> new ArrayList<String>()).add(rest.substring(dot + 1));
			} else {
				int sp = k.indexOf(' ');
				int dot = k.indexOf('.');
				if (sp > 0 && dot > 0 && dot < sp)
					attrs.computeIfAbsent(key(k.substring(0, dot), k.substring(dot + 1, sp)), x -> new HashMap<String, String>())
							.put(k.substring(sp + 1).trim(), v);
			}
		}
		for (Service s : from.getServices()) {
			if (types != null && !types.contains(s.getType()))
				continue;
			String k = key(s.getType(), s.getAlgorithm());
			if (taken.contains(k))
				continue;
			List<String> al = new ArrayList<String>();
			for (String a : aliases.getOrDefault(k, new ArrayList<String>())) {
				if (!taken.contains(key(s.getType(), a)))
					al.add(a);
			}
			offer(s, s.getAlgorithm(), al, attrs.get(k));
		}
	}

	/** Offers the provider's service type/algorithm also under the name. */
	protected final void alias(String type, String name, Provider from, String algorithm) {
		if (from == null || taken.contains(key(type, name)))
			return;
		Service s = from.getService(type, algorithm);
		if (s == null)
			return;
		Map<String, String> attrs = new HashMap<String, String>();
		String[] known = { "ThreadSafe", "SupportedModes", "SupportedPaddings", "SupportedKeyClasses", "SupportedKeyFormats",
				"KeySize", "ImplementedIn", "DRBG" };
		for (String a : known) {
			String v = s.getAttribute(a);
			if (v != null)
				attrs.put(a, v);
		}
		offer(s, name, new ArrayList<String>(), attrs);
	}

	private void offer(Service target, String algorithm, List<String> aliases, Map<String, String> attrs) {
		putService(new Forward(this, target, algorithm, aliases, attrs,
				wrapPublicKeys && "KeyPairGenerator".equals(target.getType())));
		taken.add(key(target.getType(), algorithm));
		for (String a : aliases)
			taken.add(key(target.getType(), a));
	}

	private static String key(String type, String alg) {
		return type + "." + alg.toUpperCase(java.util.Locale.ENGLISH);
	}

	/** A service of this provider whose instances come from the target service. */
	private static final class Forward extends Service {
		private final Service target;
		private final boolean wrap;

		Forward(Provider p, Service target, String algorithm, List<String> aliases, Map<String, String> attrs, boolean wrap) {
			super(p, target.getType(), algorithm, target.getClassName(), aliases, attrs);
			this.target = target;
			this.wrap = wrap;
		}

		@Override
		public Object newInstance(Object param) throws NoSuchAlgorithmException {
			if (wrap)
				return new WrappingKeyPairGenerator(KeyPairGenerator.getInstance(target.getAlgorithm(), target.getProvider()));
			return target.newInstance(param);
		}

		@Override
		public boolean supportsParameter(Object param) {
			return target.supportsParameter(param);
		}
	}

	/** Hands on to a key pair generator and returns the public key as an X509Key subclass. */
	private static final class WrappingKeyPairGenerator extends KeyPairGeneratorSpi {
		private final KeyPairGenerator inner;

		WrappingKeyPairGenerator(KeyPairGenerator inner) {
			this.inner = inner;
		}

		@Override
		public void initialize(int keysize, SecureRandom random) {
			inner.initialize(keysize, random);
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			inner.initialize(params, random);
		}

		@Override
		public KeyPair generateKeyPair() {
			KeyPair kp = inner.generateKeyPair();
			return new KeyPair(wrap(kp.getPublic()), kp.getPrivate());
		}
	}

	/** The key as an X509Key subclass (RSA, EC and DSA keys); other keys as they are. */
	public static PublicKey wrap(PublicKey key) {
		if (key instanceof com.ibm.security.x509.X509Key)
			return key;
		if (key instanceof RSAPublicKey)
			return new RSAPublicKeyImpl((RSAPublicKey) key);
		if (key instanceof ECPublicKey)
			return new ECPublicKeyImpl((ECPublicKey) key);
		if (key instanceof DSAPublicKey)
			return new DSAPublicKeyImpl((DSAPublicKey) key);
		return key;
	}
}
