/*
 * Turns AIS sentences into message objects. SentenceAssembler checks each sentence's checksum and
 * fields and joins the payloads of a multi-fragment message, and build then picks a subclass by
 * the first payload character. The constructor decodes the armoured payload into bytes, from which
 * subclasses read fields at fixed bit offsets with readBits and readText.
 */
package de.taldevan.marinenavigator.ais.message;

import de.taldevan.marinenavigator.ais.AisException;

public class AisMessage {

	public static class SentenceAssembler {

		/**
		 * A count of 0 means no sentence has been added yet, and with fragmentNumber at -1
		 * isComplete stays false until one is.
		 */
		private int fragmentCount = 0;

		private int fragmentNumber = -1;

		private String sentenceType;

		private int sequenceId;

		private String channel;
		
		private String payload;

		public SentenceAssembler addSentence(final String sentence) throws AisException {
			final String[] splittedSentence = sentence.split("\\*");
			if (splittedSentence.length != 2 || splittedSentence[1].trim().length() != 2) {
				throw new AisException("wrong data structure");
			}

			final int start = (sentence.startsWith("!") ? 1 : 0);
			final int stop = sentence.indexOf('*');

			final byte[] data = sentence.substring(start, stop).getBytes();
			// XOR of every byte between the optional '!' and '*', compared with the hex value
			// after '*'; for the text AB it is 0x41 ^ 0x42 = 0x03, written *03.
			int checksum = 0;
			for (int i = 0; i < data.length; i++) {
				checksum = checksum ^ data[i];
			}

			if (checksum != Integer.parseInt(sentence.substring(sentence.indexOf("*") + 1).trim(), 16)) {
				throw new AisException("wrong checksum:  " + checksum);
			}
			// Fields by index: 0 tag with '!' removed, 1 fragment count, 2 fragment number, 3
			// sequence id (empty gives 0), 4 channel, 5 payload.
			final String[] subSentences = sentence.trim().split(",");
			if (subSentences.length < 6) {
				throw new AisException("insuffient number of fields (at least 6 expected - found "+subSentences.length+")");
			}
			if (this.fragmentCount == 0) {
				int fc = Integer.parseInt(subSentences[1]);
				int fn = Integer.parseInt(subSentences[2]);
				if (fn > fc) {
					throw new AisException("fragment number is greater than fragment count: " + fn + ">" + fc);
				}
				this.fragmentCount = fc;
				this.fragmentNumber = fn;
				this.sentenceType = subSentences[0].replace("!", "");
				this.sequenceId = (subSentences[3].length() != 0 ? Integer.valueOf(subSentences[3]) : 0);
				this.channel = subSentences[4];
				this.payload = subSentences[5];
			} else {
				// Later fragments must repeat the count and carry the number one above the
				// previous fragment; only their payloads are appended.
				int fc = Integer.parseInt(subSentences[1]);
				if (fc != this.fragmentCount) {
					throw new AisException("inconsistent fragment counts: " + fc + " but expected " + this.fragmentCount);
				}
				int fn = Integer.parseInt(subSentences[2]);
				if (fn != this.fragmentNumber + 1) {
					throw new AisException("inconsistent fragment number: " + fn + " but expected " + (this.fragmentNumber + 1));
				}
				this.payload += subSentences[5];
				this.fragmentNumber = fn;
			}
			return this;
		}
		
		public AisMessage build() throws AisException {
			AisMessage res = null;
			if (this.payload != null && this.payload.length() != 0) {
				// For '0' to 'W' the character minus '0' is its 6-bit value, the message type: 'B'
				// gives 18, 'C' 19, 'H' 24. Other types return null.
				switch (this.payload.charAt(0) - '0') {
				case 1:
				case 2:
				case 3:
					res = new PositionReport(this.sentenceType, this.fragmentCount, this.sequenceId, this.channel, this.payload);
					break;
				case 5:
					res = new VoyageMessage(this.sentenceType, this.fragmentCount, this.sequenceId, this.channel, this.payload);
					break;
				case 18:
					res = new PositionReportB(this.sentenceType, this.fragmentCount, this.sequenceId, this.channel, this.payload);
					break;
				case 19:
					res = new ExtendedPositionReport(this.sentenceType, this.fragmentCount, this.sequenceId, this.channel, this.payload);
					break;
				case 24:
					res = new StaticDataMessage(this.sentenceType, this.fragmentCount, this.sequenceId, this.channel, this.payload);
					break;
				default:
					break;
				}
			}

			return res;
		}
		
		public boolean isComplete() {
			// A single-fragment message is complete after its first sentence, as count and number
			// are then both 1.
			return this.fragmentCount == this.fragmentNumber;
		}

	}

	public final String sentenceType;

	public final int fragmentCount;

	public final int sequenceId;

	public final String channel;

	private final byte[] payload;

	protected AisMessage(final String sentenceType, final int fragmentCount, final int sequenceId, final String channel, final String payload) {
		this.sentenceType = sentenceType;
		this.fragmentCount = fragmentCount;
		this.sequenceId = sequenceId;
		this.channel = channel;
		this.payload = decodePayload(payload);
	}

	/**
	 * Turns the 6-bit armoured payload characters into bytes, 4 characters into 3 bytes. Returns null if a character
	 * is outside the allowed range.
	 */
	private static byte[] decodePayload(final String payload) {
		byte[] data = payload.getBytes();
		// Rounds up to whole groups of four characters: 28 characters give 7 groups and 21 bytes;
		// missing characters count as '0', which decodes to 0.
		byte[] decoded = new byte[((data.length - 1) / 4 + 1) * 3];
		int value = 0;
		for (int index = 0, i = 0; index < decoded.length; index += 3) {
			value = 0;
			for (int j = 0; j < 4; j++, i++) {
				int ch = 0x30;
				if (i < data.length) {
					ch = data[i];
				}
				// Valid characters run from '0' to 'W' (values 0 to 39) and from '`' to 'w'
				// (values 40 to 63 once the extra 8 is taken off).
				if (ch < 0x30 || ch > 0x77 || (ch > 0x57 && ch < 0x60)) {
					return null;
				}
				ch -= 0x30;
				if (ch > 40) {
					ch -= 8;
				}
				value <<= 6;
				value |= ch;
			}

			decoded[index] = (byte) ((value & 0xFF0000) >> 16);
			decoded[index + 1] = (byte) ((value & 0xFF00) >> 8);
			decoded[index + 2] = (byte) ((value & 0xFF));
		}
		return decoded;
	}

	/**
	 * Reads len bits of the payload beginning at bit start, sign extended if signed is set. Returns 0 if the payload
	 * could not be decoded.
	 */
	protected int readBits(final int start, final int len, boolean signed) throws AisException {
		int value = 0;
		if (this.payload != null) {
			// Bytes the field touches: start 8, len 30 covers bits 8 to 37, so (37 / 8) - 1 + 1 =
			// 4 bytes, bytes 1 to 4.
			final int lenBytes = (start + len - 1) / 8 - (start / 8) + 1;

			long data = 0;
			try {
				for (int i = 0; i < lenBytes; i++) {
					data |= ((long) this.payload[(start / 8) + i] & 0xFF) << (8 * (lenBytes - 1 - i));
				}
			} catch (final IndexOutOfBoundsException e) {
				throw new AisException(e.getMessage());
			}
			// Drops the bits after the field: for start 8, len 30 the field ends before bit 38, 38
			// % 8 = 6, so the shift is 2.
			data >>= (8 - (start + len) % 8) % 8;

			// When signed and the field's top bit is set, all higher bits are set to give a
			// negative int; otherwise they are masked off.
			value = (int) (!signed || (((1 << (len - 1)) & data) == 0) ? data & ((1 << len) - 1) : (data | ~((1 << len) - 1)));
		}
		return value;
	}

	protected String readText(final int start, final int len) throws AisException {
		byte[] value = new byte[len / 6];
		for (int index = start; index < start + len; index += 6) {
			byte ch = (byte) readBits(index, 6, false);
			// Values 0 to 31 map to '@' to '_', and 32 to 63 stay as space, digits and
			// punctuation; '@' is then removed.
			if (ch < 0x20) {
				ch += 0x40;
			}
			value[(index - start) / 6] = ch;
		}
		return new String(value).replaceAll("@", "");
	}

}
