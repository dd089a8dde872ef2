import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundListener implements PlayerListener, Constants {

    private MusicPlayer mainGame;

    SoundListener(MusicPlayer mainGame) {
        this.mainGame = mainGame;
    }

    /*====================================================
    |   设备重新可用时恢复播放
    ====================================================*/
    public final void playerUpdate(Player bgm, String point, Object k) {
        if (point == PlayerListener.DEVICE_AVAILABLE/* "deviceAvailable" */) {
            // Resumes only when GameScreen2.saveData.flags[0] is on, the game is not paused and
            // mainGame is playing. Other events are ignored.
            if (!GameScreen2.saveData.flags[0] || GameScreen2.paused || !mainGame.playing) {
                return;
            }
            try {
                bgm.start();
            } catch (Exception c) {
                System.out.println(new StringBuffer().append("Error restarting sound: ").append(c.toString()).toString());
            }
        }
    }
}
