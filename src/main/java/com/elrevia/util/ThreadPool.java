/*
 * Runs queued Runnables on worker threads, each of which executes this object's run loop. execute
 * appends to a circular queue that doubles when full, and it starts a worker when queued tasks
 * outnumber idle workers, up to maxThreads. The queue and its counters are changed only while
 * holding the pool's monitor. Each worker takes a ticket when it starts; completeAll retires every
 * worker whose ticket was already issued at its next check, and idle workers exit after 2500 ms
 * without work.
 */
package com.elrevia.util;

public final class ThreadPool extends Obj implements Runnable
{
	int minThreads;
	int maxThreads;
	int threadCount;
	int idleCount;
	int queueHead;
	int queueTail;
	int queueSize;
	long ticketIssued;
	long ticketDone;
	Runnable[] queue;

	public ThreadPool( int minThreads, int maxThreads )
	{
		this.queue = new Runnable[8];
		this.minThreads = minThreads;
		this.maxThreads = maxThreads;

		while( (this.threadCount < minThreads) )
		{
			new Thread( this ).start();
			this.threadCount += 1;
		}
	}

	public synchronized void execute( Runnable runnable )
	{
		if( queueSize == queue.length )
		{
			// Unwraps the ring in order: with length 8 and queueHead 5, slots 5..7 and then 0..4
			// become slots 0..7.
			Runnable[] newQueue = new Runnable[queue.length * 2];
			for( int i = 0 ; i < queueSize ; i++ )
			{
				newQueue[i] = queue[(queueHead + i) % queue.length];
			}
			queue = newQueue;
			queueHead = 0;
			queueTail = queueSize;
		}
		queue[queueTail++] = runnable;
		if( queueTail == queue.length )
			queueTail = 0;
		queueSize += 1;
		if( (queueSize > idleCount) && (threadCount < maxThreads) )
		{
			new Thread( this ).start();
			threadCount += 1;
		}
		this.notify();
	}

	public synchronized void completeAll()
	{
		ticketDone = ticketIssued;
		notifyAll();
	}

	public void run()
	{
		final long idleExpirationDuration = 2500L;
		long locIssuedAt = 0;
		long now = System.currentTimeMillis();
		Runnable runner;
		synchronized( this )
		{
			ticketIssued += 1;
			locIssuedAt = ticketIssued;
		}
		for( ;; )
		{
			now = System.currentTimeMillis();
			synchronized( this )
			{
				if( locIssuedAt <= ticketDone )
				{
					this.threadCount -= 1;
					break;
				}
				this.idleCount += 1;
				if( this.queueSize == 0 )
				{
					try
					{
						this.wait( idleExpirationDuration );
					}
					catch( Throwable e )
					{
					}
				}
				this.idleCount -= 1;
				// If the queue is still empty, the worker waits again when less than 2500 ms have
				// passed since now, and otherwise exits.
				if( queueSize != 0 )
				{
					runner = queue[queueHead];
					queue[queueHead++] = null;
					if( queueHead == queue.length )
						queueHead = 0;
					queueSize -= 1;
				}
				else if( (System.currentTimeMillis() - now) < idleExpirationDuration )
					continue;
				else
				{
					this.threadCount -= 1;
					break;
				}
			}
			try
			{
				// Runs outside the lock; exceptions are swallowed so the worker keeps serving.
				runner.run();
			}
			catch( Throwable e )
			{
			}
		}
		if( queueSize == 0 && threadCount == 0 )
			System.gc();
	}
}
