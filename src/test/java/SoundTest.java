/*
 * Checks that MusicPlayer resumes only when sound is on: a played and paused track resumes with
 * sound enabled, while with sound disabled, playTrack leaves nothing to resume.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class SoundTest {

   @Test
   public void tracksPlayOnlyWithSoundOn() throws Exception {
      MusicPlayer.setEnabled(true);
      MusicPlayer.playTrack(2, true);
      MusicPlayer.pausePlayback();
      assertTrue("a started player resumes", MusicPlayer.resumePlayback());
      MusicPlayer.setEnabled(false);
      MusicPlayer.playTrack(2, true);
      assertFalse(MusicPlayer.resumePlayback());
   }
}
