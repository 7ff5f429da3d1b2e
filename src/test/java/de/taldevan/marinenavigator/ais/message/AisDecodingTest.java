/*
 * Feeds NMEA !AIVDM sentences, in the order given, through a fresh AisMessage.SentenceAssembler by
 * way of decode. decode asserts that they complete a message before calling build. Each test then
 * casts the result to the message class it expects and compares its fields. Refusal is checked by
 * catching AisException from addSentence or build. The last test shows that build yields null for
 * a type that is not decoded, and that a lone first part leaves the assembler incomplete.
 */
package de.taldevan.marinenavigator.ais.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import de.taldevan.marinenavigator.ais.AisException;

/**
 * The decoding rules of AisMessage.SentenceAssembler: each message type, multi-part messages
 * and the checksum. The sentences were encoded for these tests from the values asserted here.
 */
public class AisDecodingTest {

	static AisMessage decode(String... sentences) throws AisException {
		AisMessage.SentenceAssembler assembler = new AisMessage.SentenceAssembler();
		for (String sentence : sentences) {
			assembler.addSentence(sentence);
		}
		// In the refusal test, an input left incomplete would trip this assertTrue with an
		// AssertionError rather than an AisException. Those inputs must therefore be refused by
		// addSentence or build throwing.
		assertTrue(assembler.isComplete());
		return assembler.build();
	}

	@Test
	public void classAPositionReport() throws AisException {
		PositionReport report = (PositionReport) decode("!AIVDM,1,1,,A,139Lg00P1s0frsPO;nH1hgvt0000,0*4D\r\n");
		assertEquals(211234560, report.getMmsi());
		// Doubles are compared within 1e-6 and floats within 1e-4, so the decoded values only need
		// to round to the asserted ones; 12.3f has no exact binary value.
		assertEquals(54.5, report.getLatitude(), 1e-6);
		assertEquals(10.25, report.getLongitude(), 1e-6);
		assertEquals(12.3f, report.getSpeedOverGround(), 1e-4);
		assertEquals(45.0f, report.getCourseOverGround(), 1e-4);
		assertTrue(report.isPositionValid());

		// Unlike the first sentence, this one has no trailing CR LF, so the assembler must accept
		// both forms. It also checks the negative signs for south and west.
		PositionReport south = (PositionReport) decode("!AIVDM,1,1,,A,139Lg00P00JuAe1dvFD00?vt0000,0*61");
		assertEquals(-33.25, south.getLatitude(), 1e-6);
		assertEquals(-70.5, south.getLongitude(), 1e-6);

		// types 2 and 3 are class A position reports as well
		assertEquals(244123457, ((PositionReport) decode("!AIVDM,1,1,,A,23`l7@@P0t0Bi;0MkuH72?vt0000,0*3B")).getMmsi());
		assertEquals(52.0, ((PositionReport) decode("!AIVDM,1,1,,A,33`l7@0P1@0BCp0MhC03Q?vt0000,0*34")).getLatitude(), 1e-6);
	}

	@Test
	public void classBPositionReports() throws AisException {
		PositionReportB b = (PositionReportB) decode("!AIVDM,1,1,,A,B52MJh00=mks:05J4L2`kwg00000,0*50");
		assertEquals(338123456, b.getMmsi());
		assertEquals(37.8, b.getLatitude(), 1e-6);
		assertEquals(-122.4, b.getLongitude(), 1e-6);
		assertEquals(5.5f, b.getSpeedOverGround(), 1e-4);
		assertEquals(270.0f, b.getCourseOverGround(), 1e-4);

		// The extended report yields both position fields and static fields (name, dimensions)
		// from one sentence.
		ExtendedPositionReport extended = (ExtendedPositionReport) decode(
				"!AIVDM,1,1,,A,C52ulL@0Ah59Uh7L4h1howg0LNT8fBL8000000000000BP`:1R20,0*79");
		assertEquals(338654321, extended.getMmsi());
		assertEquals("NORDWIND", extended.getVesselName());
		assertEquals(52.0, extended.getLatitude(), 1e-6);
		assertEquals(180.5f, extended.getCourseOverGround(), 1e-4);
		assertEquals(10, extended.getDimensionA());
		assertEquals(4, extended.getDimensionD());
	}

	@Test
	public void twoPartVoyageMessageIsJoined() throws AisException {
		// Both header fields give 2 parts, numbered 1 and 2, with message id 3. The 2 before the
		// last checksum is that part's fill-bit count.
		VoyageMessage voyage = (VoyageMessage) decode(
				"!AIVDM,2,1,3,A,53`l7@00Bm`M0C7;?@1<D61=@5800000000000161pI565WdN=lSm51,0*48",
				"!AIVDM,2,2,3,A,DQ0C@00000000000,2*01");
		assertEquals(244123456, voyage.getMmsi());
		assertEquals("PD1234", voyage.getCallSign());
		assertEquals("SEA STAR", voyage.getVesselName());
		assertEquals("ROTTERDAM", voyage.getDestination());
		assertEquals(15, voyage.getDimensionA());
		assertEquals(25, voyage.getDimensionB());
		assertEquals(5, voyage.getDimensionC());
		assertEquals(6, voyage.getDimensionD());
	}

	@Test
	public void staticDataPartsAreMerged() throws AisException {
		// The two parts are decoded separately. Part A alone already yields the name, while the
		// call sign and dimensions are read only after mergePartB has folded B into A, which must
		// keep A's name.
		StaticDataMessage partA = (StaticDataMessage) decode("!AIVDM,1,1,,A,H3pr;chhUA@hF1L5HD0000000000,0*39");
		StaticDataMessage partB = (StaticDataMessage) decode("!AIVDM,1,1,,A,H3pr;clT1234005C@lkji0104220,0*3C");
		assertEquals("LITTLE WAVE", partA.getVesselName());
		assertTrue(partA.mergePartB(partB));
		assertEquals(261000111, partA.getMmsi());
		assertEquals("LITTLE WAVE", partA.getVesselName());
		assertEquals("SP4321", partA.getCallSign());
		assertEquals(8, partA.getDimensionA());
		assertEquals(4, partA.getDimensionB());
	}

	@Test
	public void badChecksumAndBrokenSentencesAreRefused() {
		// The refused inputs are: the accepted sentence from classAPositionReport with its
		// checksum changed from 4D to 4E; a sentence with no *checksum at all; and part 1 of 2
		// followed by an unrelated single-part sentence instead of part 2.
		String[][] refused = {
				{ "!AIVDM,1,1,,A,139Lg00P1s0frsPO;nH1hgvt0000,0*4E" },
				{ "!AIVDM,1,1,,A,139Lg00P1s0frsPO;nH1hgvt0000,0" },
				{ "!AIVDM,2,1,3,A,53`l7@00Bm`M0C7;?@1<D61=@5800000000000161pI565WdN=lSm51,0*48",
						"!AIVDM,1,1,,A,139Lg00P1s0frsPO;nH1hgvt0000,0*4D" },
		};
		for (String[] sentences : refused) {
			try {
				decode(sentences);
				// fail throws an AssertionError, which the catch does not take, so accepting any
				// set fails the test; the message names the set's last sentence.
				fail("accepted " + sentences[sentences.length - 1]);
			} catch (AisException expected) {
				// refused as it should be
			}
		}
	}

	@Test
	public void unsupportedTypeAndIncompleteMessage() throws AisException {
		// type 4 (base station report) is not decoded
		assertNull(decode("!AIVDM,1,1,,A,400000000000000000000000000,0*12"));
		AisMessage.SentenceAssembler assembler = new AisMessage.SentenceAssembler();
		// Only part 1 of 2 is added, so the assembler must report incomplete without throwing.
		assembler.addSentence("!AIVDM,2,1,3,A,53`l7@00Bm`M0C7;?@1<D61=@5800000000000161pI565WdN=lSm51,0*48");
		assertFalse(assembler.isComplete());
	}
}
