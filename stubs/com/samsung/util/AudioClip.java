/*
 * Stand-in for Samsung's device sound API (com.samsung.util.AudioClip), which no registry serves.
 * It opens and reads the named clip from the suite's resources as the device would; in place of
 * playing it, play prints one line naming the clip on standard output.
 */
package com.samsung.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioClip
{
    private final String name;
    private final int size;

    public AudioClip(int type, String name)
    {
        this.name = name;
        InputStream in = AudioClip.class.getResourceAsStream(name);
        if (in == null) throw new IllegalArgumentException("no clip " + name);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[256];
            for (int read; (read = in.read(buffer)) > 0; ) data.write(buffer, 0, read);
            in.close();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("unreadable clip " + name);
        }
        size = data.size();
    }

    public void play(int loop, int volume)
    {
        System.out.println("AudioClip play " + name + " (" + size + " bytes)");
    }

    public void stop() { }
}
