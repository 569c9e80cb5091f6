package platforms.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import LorlaTro.AbstractCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import platforms.Android.LorlaTro_2;

/** As the start uses it, the fonts of the chosen asset set lay text out in lines. */
@RunWith(RobolectricTestRunner.class)
public class GraphicFontTest {

	/** At 192x320 a logical unit is 0.8 px: spaces and glyphs measure as wide as they draw. */
	@Test
	@Config(qualifiers = "w320dp-h470dp-mdpi")
	public void smallScreenWrapsTextWithinItsBox() {
		Robolectric.buildActivity(LorlaTro_2.class).setup();
		assertEquals(192, AbstractCanvas.InternalWidth);
		GraphicFont font = GraphicFont.Fonts[0];
		String text = "Clear the high scores? Clear the high scores? Clear the high scores?";

		assertEquals(font.stringWidth("Clear the high scores?"), font.stringWidth("Clear the high scores?", 0, 192));
		assertTrue(font.stringWidth(text, 0, 100) <= 100);
		assertTrue(font.stringHeight(text, 0, 100) >= 3 * font.getHeight());
	}
}
