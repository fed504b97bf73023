package com.ibm.tklm.kmip.util;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.io.Serializable;

/**
 * The Dialects class represents all of the different formats that may be used
 * to represent base protocol types in strings. For example, an Encoder may
 * expect that booleans are represented as T or F, but a decoder may be
 * willing to accept either a Hex String or an integer in addition to the T/F.
 */
public class Dialects implements Serializable {
	/**
	 * Changing this value makes instances serialized with the earlier value unreadable.
	 */
	private static final long serialVersionUID = 5222779173354554814L;

	/**
	 * The BigIntegerFormat.
	 */
	static public enum BigIntegerFormat {
		/**
		 * ALL means any of the formats below is accepted; it is meant for decoding, and the
		 * two-argument set rejects it when isEncoder is true.
		 */
		ALL,
		/**
		 * A number with an optional leading minus (-) sign.
		 */
		NUMBER,
		/**
		 * A hex string, prefixed by 0x.
		 */
		HEXSTRING,
		
		/**
		 * A lowercase hex string, prefixed by 0x.
		 */
		LOWERHEXSTRING
	};

	/**
	 * The BooleanFormat.
	 */
	static public enum BooleanFormat {
		/**
		 * ALL accepts any of the formats below; it has no single output form, so an encoder cannot
		 * use it.
		 */
		ALL,
		/**
		 * Boolean formatted as T/F.
		 */
		TF,
		/**
		 * A hex string, prefixed by 0x.
		 */
		HEXSTRING,
		/**
		 * A lowercase hexstring prefixed by 0x.
		 */
		LOWERHEXSTRING,
		/**
		 * A number with an optional leading minus (-) sign.
		 */
		NUMBER
	};

	/**
	 * The DateFormat.
	 */
	static public enum DateTimeFormat {
		/**
		 * ALL accepts any of the formats below; only a decoder can use it.
		 */
		ALL,
		/**
		 * Dates formatted according to the ISO-8601 standard.
		 */
		ISO8601,
		/**
		 * A hex string, prefixed by 0x.
		 */
		HEXSTRING,
		/**
		 * A lowercase hex string, prefixed by 0x.
		 */
		LOWERHEXSTRING
	};

	/**
	 * The EnumFormat.
	 */
	static public enum EnumerationFormat {
		/**
		 * ALL accepts any of the formats below; only a decoder can use it.
		 */
		ALL,
		/**
		 * A number corresponding to the value of the enumerated constant
		 * from the KMIP specification.
		 */
		NUMBER,
		/**
		 * A hex string, prefixed by 0x.
		 */
		HEXSTRING,
		/**
		 * The Camel Case representation of the enumerated type,
		 * known from the KMIP specification and the tagsjson.properties
		 * file. See JsonStrings.
		 */
		CAMELCASE,
		/**
		 * A lowercase hex string, prefixed by 0x.
		 */
		LOWERHEXSTRING
	};


	/**
	 * The IntegerFormat.
	 */
	static public enum IntegerFormat {
		/**
		 * ALL accepts any of the formats below; only a decoder can use it.
		 */
		ALL,
		/**
		 * A number with an optional leading minus (-) sign.
		 */
		NUMBER,
		/**
		 * A hex string, prefixed by 0x.
		 */
		HEXSTRING,
		/**
		 * A lowercase hex string, prefixed by 0x.
		 */
		LOWERHEXSTRING

	};


	/**
	 * The IntegerMaskFormat (for UsageMasks. etc)
	 */
	static public enum IntegerMaskFormat {
		/**
		 * ALL accepts any of the formats below; only a decoder can use it.
		 */
		ALL,
		/**
		 * A hex string, prefixed by 0x.
		 */
		HEXSTRING,
		/**
		 * The Camel Case representation of the mask
		 * values being aggregated.
		 */
		CAMELCASE,
		/**
		 * A lowercase hex string, prefixed by 0x.
		 */
		LOWERHEXSTRING
	};

	/**
	 * The IntervalFormat.
	 */
	static public enum IntervalFormat {
		/**
		 * ALL accepts any of the formats below; only a decoder can use it.
		 */
		ALL,
		/**
		 * A number with an optional leading minus (-) sign.
		 */
		NUMBER,
		/**
		 * A hex string, prefixed by 0x.
		 */
		HEXSTRING,
		/**
		 * A lowercase hex string, prefixed by 0x.
		 */
		LOWERHEXSTRING

	};


	/**
	 * The LongIntegerFormat.
	 */
	static public enum LongIntegerFormat {
		/**
		 * ALL accepts any of the formats below; only a decoder can use it.
		 */
		ALL,
		/**
		 * A number with an optional leading minus (-) sign.
		 */
		NUMBER,
		/**
		 * A hex string, prefixed by 0x.
		 */
		HEXSTRING, 
		/**
		 * A lowercase hex string, prefixed by 0x.
		 */
		LOWERHEXSTRING
	};


	/**
	 * The NameFormat.
	 */
	static public enum NameFormat {
		/**
		 * ALL accepts both inclusion and omission; only a decoder can use it.
		 */
		ALL,
		/**
		 * Include NameType and NameValue as a collective NameStructure
		 */
		INCLUDE,
		/**
		 * Omit name from the structure
		 */
		OMIT
	};

	/**
	 * The TagFormat.
	 */
	static public enum TagFormat {
		/**
		 * ALL accepts any of the formats below; only a decoder can use it.
		 */
		ALL,
		/**
		 * A hex string, prefixed by 0x.
		 */
		HEXSTRING,
		/**
		 * The Camel Case representation of the Tag name, known from the
		 * KMIP specification and the tagsjson.properties file. See JsonStrings.
		 */
		CAMELCASE,
		/**
		 * A lowercase hex string, prefixed by 0x.
		 */
		LOWERHEXSTRING
	};

	/**
	 * The StructureFormat.
	 */
	static public enum StructureFormat {
		/**
		 * ALL accepts both inclusion and omission; only a decoder can use it.
		 */
		ALL,
		/**
		 * Include the structure
		 */
		INCLUDE,
		/**
		 * Omit the structure
		 */
		OMIT
	};

	/**
	 * The ByteStreamFormat.
	 */
	static public enum ByteStreamFormat {
		/**
		 * ALL accepts either case; only a decoder can use it.
		 */
		ALL,
		/**
		 * Byte streams written in uppercase.
		 */
		UPPERCASESTRING,
		/**
		 * Byte streams written in lowercase.
		 */
		LOWERCASESTRING
	};
	
	/**
	 * One field per base type, each read by its matching getter; none of them is checked for null
	 * here.
	 */
	protected BigIntegerFormat bif;
	protected BooleanFormat bf;
	protected DateTimeFormat dtf;
	protected EnumerationFormat ef;
	protected IntegerFormat intgrf;
	
	protected IntegerMaskFormat imf;
	
	protected IntervalFormat ivlf;
	
	protected LongIntegerFormat lif;
	
	protected NameFormat nf;
	
	protected TagFormat tf;
	
	protected StructureFormat sf;
	
	protected ByteStreamFormat bsf;
	/**
	 * Whether or not parsers using this dialects context should allow
	 * malformed input.
	 */
	protected boolean allowMalformed;
	
	/**
	 * The default dialects that an Encoder would want to output
	 */ 
	public static Dialects encoderDefaults = new Dialects(
			BigIntegerFormat.HEXSTRING,
			BooleanFormat.TF,
			DateTimeFormat.ISO8601,
			EnumerationFormat.HEXSTRING,
			IntegerFormat.HEXSTRING,
			IntegerMaskFormat.HEXSTRING,
			IntervalFormat.NUMBER,
			LongIntegerFormat.HEXSTRING,
			NameFormat.INCLUDE,
			TagFormat.HEXSTRING,
			StructureFormat.INCLUDE,
			ByteStreamFormat.UPPERCASESTRING
			);
	
	/**
	 * The default dialect that a decoder would want on input: all
	 * dialects are accepted.
	 */
	private static Dialects decoderDefaults = new Dialects(
			BigIntegerFormat.ALL, 
			BooleanFormat.ALL,
			DateTimeFormat.ALL,
			EnumerationFormat.ALL,
			IntegerFormat.ALL,
			IntegerMaskFormat.ALL,
			IntervalFormat.ALL,
			LongIntegerFormat.ALL,
			NameFormat.ALL,
			TagFormat.ALL,
			StructureFormat.ALL,
			ByteStreamFormat.ALL
			);
	

	/**
	 * Ye olde UberConstructor; the ByteStreamFormat defaults to UPPERCASESTRING.
	 */
	public Dialects(BigIntegerFormat bif,
			BooleanFormat bf,
			DateTimeFormat dtf,
			EnumerationFormat ef,
			IntegerFormat intgrf,
			IntegerMaskFormat imf,
			IntervalFormat ivlf,
			LongIntegerFormat lif,
			NameFormat nf,
			TagFormat tf,
			StructureFormat sf) {
		// Passes UPPERCASESTRING as the byte stream format, so instances built here compare equal
		// to encoderDefaults only if the other eleven formats also match.
		this(bif, bf, dtf, ef, intgrf, imf, ivlf, lif, nf, tf, sf, ByteStreamFormat.UPPERCASESTRING);
	}
	
	/**
	 * Ye olde UberConstructor2....with ByteStreamFormat.
	 */
	public Dialects(BigIntegerFormat bif,
			BooleanFormat bf,
			DateTimeFormat dtf,
			EnumerationFormat ef,
			IntegerFormat intgrf,
			IntegerMaskFormat imf,
			IntervalFormat ivlf,
			LongIntegerFormat lif,
			NameFormat nf,
			TagFormat tf,
			StructureFormat sf,
			ByteStreamFormat bsf) {
		// Values are stored as given, with no check for ALL; the two-argument set methods are the
		// only place that check is made.
		this.bif = bif;
		this.bf = bf;
		this.dtf = dtf;
		this.ef = ef;
		this.intgrf = intgrf;
		this.imf = imf;
		this.ivlf = ivlf;
		this.lif = lif;
		this.nf = nf;
		this.tf = tf;
		this.sf = sf;
		this.bsf = bsf;
	}
	
	/**
	 * Every one-argument set calls the two-argument form with isEncoder false, so it accepts ALL.
	 * Each set changes this instance and returns it, so calls can be chained. Calling it on the
	 * object from getDefaults changes the defaults for every other caller too.
	 */
	public Dialects set(BigIntegerFormat bif) {
		return this.set(bif, false);
	}
	
	public Dialects set(BooleanFormat bf) {
		return this.set(bf, false);
	}
	
	public  Dialects set(DateTimeFormat dtf) {
		return this.set(dtf, false);
	}
	
	public Dialects set(EnumerationFormat ef) {
		return this.set(ef, false);
	}
	public Dialects set(IntegerFormat intgrf) {
		return this.set(intgrf, false);
	}

	public Dialects set(IntegerMaskFormat imf) {
		return this.set(imf, false);
	}
	public Dialects set(IntervalFormat ivlf) {
		return this.set(ivlf, false);
	}
	public Dialects set(LongIntegerFormat lif) {
		return this.set(lif, false);
	}
	
	public Dialects set(NameFormat nf) {
		return this.set(nf, false);
	}
	public Dialects set(TagFormat tf) {
		return this.set(tf, false);
	}
	
	public Dialects set(StructureFormat sf) {
		return this.set(sf, false);
	}
	public Dialects set(ByteStreamFormat bsf) {
		return this.set(bsf, false);
	}
	
	/**
	 * When isEncoder is true, ALL is rejected because an encoder must write exactly one concrete
	 * form. The same rule applies to every two-argument set below. The field is left unchanged
	 * when the exception is thrown.
	 */
	public Dialects set(BigIntegerFormat bif, boolean isEncoder) {
		if (isEncoder && BigIntegerFormat.ALL == bif) {
			throw new IllegalArgumentException("invalid value for Encoder..." +
					"Dialects.BigIntegerFormat.ALL");
		}
		this.bif = bif;
		return this;
	}
	
	public Dialects set(BooleanFormat bf, boolean isEncoder) {
		if (isEncoder && BooleanFormat.ALL == bf) {
			throw new IllegalArgumentException("invalid value for Encoder..." +
					"Dialects.BooleanFormat.ALL");
		}
		this.bf = bf;
		return this;
	}
	
	public Dialects set(DateTimeFormat dtf, boolean isEncoder) {
		if (isEncoder && DateTimeFormat.ALL == dtf) {
			throw new IllegalArgumentException("invalid value for Encoder..." +
					"Dialects.DateTimeFormat.ALL");
		}
		this.dtf = dtf;
		return this;
	}
	
	public Dialects set(EnumerationFormat ef, boolean isEncoder) {
		if (isEncoder && EnumerationFormat.ALL == ef) {
			throw new IllegalArgumentException("invalid value for Encoder..." +
					"Dialects.EnumerationFormat.ALL");
		}
		this.ef = ef;
		return this;
	}
	public Dialects set(IntegerFormat intgrf, boolean isEncoder) {
		if (isEncoder && IntegerFormat.ALL == intgrf) {
			throw new IllegalArgumentException("invalid value for Encoder..." +
					"Dialects.IntegerFormat.ALL");
		}
		this.intgrf = intgrf;
		return this;
	}
	
	public Dialects set(IntegerMaskFormat imf, boolean isEncoder) {
		if (isEncoder && IntegerMaskFormat.ALL == imf) {
			throw new IllegalArgumentException("invalid value for Encoder..." +
					"Dialects.IntegerMaskFormat.ALL");
		}
		this.imf = imf;
		return this;
	}
	
	public Dialects set(IntervalFormat ivlf, boolean isEncoder) {
		if (isEncoder && IntervalFormat.ALL == ivlf) {
			throw new IllegalArgumentException("invalid value for Encoder..." +
					"Dialects.IntervalFormat.ALL");
		}
		this.ivlf = ivlf;
		return this;
	}
	
	public Dialects set(LongIntegerFormat lif, boolean isEncoder) {
		if (isEncoder && LongIntegerFormat.ALL == lif) {
			throw new IllegalArgumentException("invalid value for Encoder..." +
					"Dialects.LongIntegerFormat.ALL");
		}
		this.lif = lif;
		return this;
	}
	
	public Dialects set(NameFormat nf, boolean isEncoder) {
		if (isEncoder &&  NameFormat.ALL == nf) {
			throw new IllegalArgumentException("invalid value for Encoder..." +
					"Dialects.NameFormat.ALL");
		}
		this.nf = nf;
		return this;
	}
	public Dialects set(TagFormat tf, boolean isEncoder) {
		if (isEncoder &&  TagFormat.ALL == tf) {
			throw new IllegalArgumentException("invalid value for Encoder..." +
					"Dialects.TagFormat.ALL");
		}
		this.tf = tf;
		return this;
	}	
	
	public Dialects set(StructureFormat sf, boolean isEncoder) {
		if (isEncoder &&  StructureFormat.ALL == sf) {
			throw new IllegalArgumentException("invalid value for Encoder..." +
					"Dialects.StructureFormat.ALL");
		}
		this.sf = sf;
		return this;
	}
	
	public Dialects set(ByteStreamFormat bsf, boolean isEncoder) {
		if (isEncoder &&  ByteStreamFormat.ALL == bsf) {
			throw new IllegalArgumentException("invalid value for Encoder..." +
					"Dialects.ByteStreamFormat.ALL");
		}
		this.bsf = bsf;
		return this;
	}
	
	public BigIntegerFormat getBigIntegerFormat() {
		return this.bif;
	}
	
	public BooleanFormat getBooleanFormat() {
		return this.bf;
	}
	
	public DateTimeFormat getDateTimeFormat() {
		return this.dtf;
	}
	
	public EnumerationFormat getEnumerationFormat() {
		return this.ef;
	}
	public IntegerFormat getIntegerFormat() {
		return this.intgrf;
	}

	public IntegerMaskFormat getIntegerMaskFormat() {
		return this.imf;
	}
	public IntervalFormat getIntervalFormat() {
		return this.ivlf;
	}
	public LongIntegerFormat getLongIntegerFormat() {
		return this.lif;
	}
	
	public NameFormat getNameFormat() {
		return this.nf;
	}
	public TagFormat getTagFormat() {
		return this.tf;
	}	
	
	public StructureFormat getStructureFormat() {
		return this.sf;
	}
	
	public ByteStreamFormat getByteStreamFormat() {
		return this.bsf;
	}
	
	/**
	 * Whether or not decoders should allow malformed input.
	 * @return boolean value indicating whether malformed input is allowed
	 */
	public boolean isMalformedAllowed() {
		// This flag is false unless setMalformedAllowed is called; no constructor sets it.
		return this.allowMalformed;
	}
	
	/**
	 * Sets the MalformedAllowed flag with the specified value.
	 * @param allowed the new setting
	 * @return boolean previous value
	 */
	public boolean setMalformedAllowed(boolean allowed) {
		// The old value is returned so a caller can put it back after a temporary change.
		boolean currentSetting = this.allowMalformed;
		this.allowMalformed = allowed;
		return currentSetting;
	}
	
	/**
	 * Equality is determined by equality of all format settings.
	 */
	public boolean equals(Object that) {
		// The allowMalformed flag plays no part in equality, so two instances that differ only in
		// that flag are equal. A null argument, or one that is not a Dialects, gives false.
		boolean answer = false;
		if ( that != null && 
				that instanceof Dialects) {
			Dialects other = (Dialects) that;
			// Enum constants are singletons, so == compares the values; two null fields also count
			// as equal.
			if (this.bif == other.getBigIntegerFormat() &&
				this.bf == other.getBooleanFormat() &&
				this.dtf == other.getDateTimeFormat() && 
				this.ef == other.getEnumerationFormat() &&
				this.intgrf == other.getIntegerFormat() &&
				this.imf == other.getIntegerMaskFormat() &&
				this.ivlf == other.getIntervalFormat() &&
				this.lif == other.getLongIntegerFormat() &&
				this.nf == other.getNameFormat() &&
				this.tf == other.getTagFormat() &&
				this.sf == other.getStructureFormat() &&
				this.bsf == other.getByteStreamFormat()) {
				answer = true;
			}
		}
		return answer;
	}
	
	/**
	 * Returns the shared encoderDefaults instance itself, not a copy.
	 */
	public static Dialects getDefaults() {
		return Dialects.encoderDefaults;
	}
	
	public static Dialects getDefaults(boolean isEncoder) {
		// True selects the encoder defaults, which use single formats. False selects the decoder
		// defaults, which accept ALL everywhere. Both instances are shared.
		return isEncoder ? Dialects.encoderDefaults : decoderDefaults;
	}
	
	/**
	 * This leaves every format null and allowMalformed false; a subclass is expected to fill in
	 * the fields.
	 */
	protected Dialects() {
	}
	
	/**
	 * Method to compute the CryptographicUsageMask string
	 * @param value the mask value
	 * @param concatenate the delimiter to separate the strings
	 * @return the CryptographicUsageMask string
	 */
	protected static String computeCUMask(int value,char concatenate) {
		// The bits are tested from the highest (0x80000) down to the lowest (1), so the names
		// always appear in that order. The delimiter goes only between names. For example, value
		// 0x0C with ',' gives "Decrypt,Encrypt". Zero, or a value with only bits above 0x80000
		// set, gives an empty string.
		StringBuffer sb = new StringBuffer();
		if ((value & KMIP.CRYPTO_USAGE_TRANSLATE_UNWRAP) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("TranslateUnwrap");
		}
		if ((value & KMIP.CRYPTO_USAGE_TRANSLATE_WRAP) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("TranslateWrap");
		}	
		if ((value & KMIP.CRYPTO_USAGE_TRANSLATE_DECRYPT) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("TranslateDecrypt");
		}
		if ((value & KMIP.CRYPTO_USAGE_TRANSLATE_ENCRYPT) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("TranslateEncrypt");
		}
		if ((value & KMIP.CRYPTO_USAGE_VALIDATE_CRYPTOGRAM) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("ValidateCryptogram");
		}
		if ((value & KMIP.CRYPTO_USAGE_GENERATE_CRYPTOGRAM) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("GenerateCryptogram");
		}
		if ((value & KMIP.CRYPTO_USAGE_CRL_SIGN) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("CrlSign");
		}
		if ((value & KMIP.CRYPTO_USAGE_CERTIFICATE_SIGN) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("CertificateSign");
		}
		if ((value & KMIP.CRYPTO_USAGE_KEY_AGREEMENT) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("KeyAgreement");
		}
		if ((value & KMIP.CRYPTO_USAGE_CONTENT_COMMITMENT) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("ContentCommitment");
		}
		if ((value & KMIP.CRYPTO_USAGE_DERIVE_KEY) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("DeriveKey");
		}
		if ((value & KMIP.CRYPTO_USAGE_MAC_VERIFY) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("MacVerify");
		}
		if ((value & KMIP.CRYPTO_USAGE_MAC_GENERATE) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("MacGenerate");
		}
		if ((value & KMIP.CRYPTO_USAGE_EXPORT) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("Export");
		}

		if ((value & KMIP.CRYPTO_USAGE_UNWRAP_KEY) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("UnwrapKey");
		}
		if ((value & KMIP.CRYPTO_USAGE_WRAP_KEY) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("WrapKey");
		}

		if ((value & KMIP.CRYPTO_USAGE_DECRYPT) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("Decrypt");
		}
		if ((value & KMIP.CRYPTO_USAGE_ENCRYPT) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("Encrypt");
		}
		if ((value & KMIP.CRYPTO_USAGE_VERIFY) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("Verify");
		}
		if ((value & KMIP.CRYPTO_USAGE_SIGN) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("Sign");
		}	
		return sb.toString();
	}
	
	/**
	 * Method  to compute the StorageStatusMask
	 * @param value the storage status mask
	 * @param concatenate the delimiter
	 * @return  the storage status mask string.
	 */
	protected static String computeStorageMask(int value, char concatenate) {
		// Bit 1 is tested before bit 2. For example, 3 with '|' gives
		// "On-lineStorage|ArchivalStorage", and 0 gives an empty string. Other bits are ignored.
		StringBuffer sb = new StringBuffer();
		if ((value & KMIP.STORAGE_STATUS_ONLINE_STORAGE) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("On-lineStorage");
		}
		if ((value & KMIP.STORAGE_STATUS_ARCHIVAL_STORAGE) != 0) {
			if (sb.length() != 0) {sb.append(concatenate);}
			sb.append("ArchivalStorage");
		}
		return sb.toString();
	}
	
}
