/*
 * Plays a sine tone on its own thread by streaming 16-bit mono samples at 44100 Hz to an
 * AudioTrack, fading the volume in over about 100 ms after each start. The pitch is 440 Hz plus 44
 * Hz per unit of the frequency value. A positive duration makes the tone fade out and stop by
 * itself once that many milliseconds have passed; otherwise it plays until stopToneGenerator
 * clears isRunning. The flags are volatile because the caller, the synthesis thread and the fade
 * threads all read or write them.
 */
package com.IxdaZo.VMS;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class ToneGenerator
{
	Thread t;
	int     sr = 44100;
	double  sliderval=0;
	volatile long duration = 0l;
	volatile long started = 0L;
	volatile boolean isRunning = false;
	volatile boolean bFinishing = false;
	volatile boolean bStarting = false;
	
	public ToneGenerator(double frequency)
	{
		sliderval = frequency;
	}
	
	public ToneGenerator(double frequency, long _duration)
	{
		sliderval = frequency;
		duration = _duration;
		
		// Zero means no time limit, so negative durations also play until stopped.
		if (duration < 0)
			duration = 0;
	}
	
	public void startToneGenerator()
	{
		isRunning = true;
		bStarting = false;
		bFinishing = false;
		
		t = new Thread()
		{
			public void run()
			{
				try
				{
					int buffsize = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
				
					AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sr, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);
					
					// create an array of 16 bit sample values
					short samples[] = new short[buffsize];
					int amp = 10000;
					// 8 times atan(1) is 2π.
					double twopi = 8. * Math.atan(1.);
					double ph = 0.0;

					// start audio
					audioTrack.play();
					// Playback starts muted so the fade-in thread can ramp the volume up from
					// zero.
					audioTrack.setStereoVolume(0, 0);
					
					started = System.currentTimeMillis();
					
					// synthesis loop
					while(isRunning)
					{
						// Read again for each buffer, so a new sliderval takes effect on the next
						// write; e.g. 5 gives 440 + 220 = 660 Hz.
						double fr = 440 + (sliderval * 44);
						
						for(int i=0; i < buffsize; i++)
						{
							samples[i] = (short) (amp * Math.sin(ph));
							// The phase carries over between buffers, so the wave has no jump at
							// buffer boundaries.
							ph += twopi * fr / sr;
						}
						
						// write to the audio buffer
						audioTrack.write(samples, 0, buffsize);
						
						// Fade in once
						if (!bStarting)
						{
							// bStarting is reset on each start, so the fade-in runs once per start: ten
							// steps of 0.1 about 10 ms apart, roughly 100 ms.
							bStarting = true;
							new Thread(new Runnable()
							{
								public void run()
								{
									setPriority(Thread.MAX_PRIORITY);
									float volume = 0;
									
									while (volume < 1)
									{
										volume += 0.1f;
										audioTrack.setStereoVolume(volume, volume);
										
										try
										{
											Thread.sleep(10);
										}
										catch (Exception e)
										{
											// Ignored
										}
									}
								}
							}).start();
						}
						
						if (duration > 0)
						{
							// Fade out and stop once the duration has elapsed
							if (System.currentTimeMillis() > started + duration)
							{
								if (!bFinishing)
								{
									bFinishing = true;
									new Thread(new Runnable()
									{
										public void run()
										{
											setPriority(Thread.MAX_PRIORITY);
											float volume = 1;
											
											while (volume > 0)
											{
												volume -= 0.1f;
												audioTrack.setStereoVolume(volume, volume);
												
												try
												{
													Thread.sleep(10);
												}
												catch (Exception e)
												{
													// Ignored
												}
											}
											
											// Clearing isRunning only after the fade lets the loop
											// keep feeding samples while the volume drops.
											isRunning = false;
										}
									}).start();
								}
							}
						}
					}
					
					audioTrack.stop();
					audioTrack.release();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		};
	 
		t.start();
	}
	
	public void stopToneGenerator()
	{
		isRunning = false;
	}

}
