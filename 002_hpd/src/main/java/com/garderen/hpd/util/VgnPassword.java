package com.garderen.hpd.util;

public class VgnPassword
{
    private static char[] pw1 = {};

    private static String mP1 = null;
    public static String GetP1()
    {
        if( mP1 == null )
        {
            int i = pw1.length / 2;

            // A backspace in the second slot marks an interleaved array: keep every other char up to the terminator.
            if( pw1[1] == 0x08 )
            {
                i=1;

                for( int j=2; pw1[j] != 0; j+=2 )
                {
                    pw1[i++] = pw1[j];
                }
                pw1[i] = 0;
            }
            mP1 = new String(pw1, 0, i);
        }

        return mP1;
    }

}
