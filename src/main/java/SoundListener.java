import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundListener implements PlayerListener, Constants {

    private MusicPlayer music;

    SoundListener(MusicPlayer music) {
        this.music = music;
    }

    /*====================================================
    |   设备重新可用时恢复播放
    ====================================================*/
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.DEVICE_AVAILABLE/* "deviceAvailable" */) {
            // Resumes only when GameScreen2.saveData.flags[0] is on, the game is not paused and
            // music is playing. Other events are ignored.
            if (!GameScreen2.saveData.flags[0] || GameScreen2.paused || !music.playing) {
                return;
            }
            try {
                player.start();
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("Error restarting sound: ").append(e.toString()).toString());
            }
        }
    }
}
