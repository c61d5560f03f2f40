// Placeholder until the sprite packs are written: makes the output folder only.
import java.io.File;

public class MakePacks {
    public static void main(String[] args) {
        new File(args[1]).mkdirs();
    }
}
