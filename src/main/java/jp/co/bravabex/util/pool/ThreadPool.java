/*
 * Runs submitted Runnables on daemon worker threads whose number grows from a minimum toward a
 * maximum as tasks arrive, and shrinks back after idle time. execute either hands a task straight
 * to a new Worker, when no thread is idle and the limit allows, or appends it to an unbounded
 * queue that Workers drain through getTask. mainLock guards the worker set, poolCount and
 * largestPoolCount. termination is signalled when the last Worker leaves after shutdown. Limits
 * and lifetime can be reread from a held PoolConfig through configure.
 */
package jp.co.bravabex.util.pool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 実行するタスクにあったスレッド数で処理を実行するThreadPool的なPool
 */
public class ThreadPool extends AbstractExecutorService {
	
	/**
	 * スレッド寿命(ms)のデフォルト値
	 */
	public static final long DEFAULT_LIFETIME = 1000 * 60 * 30;
    
	/**
	 * プールの状態(起動状態)
	 */
    private volatile int runState;
    /**
     * runState only moves upward, from RUNNING to SHUTDOWN in shutdown and then to TERMINATED in
     * workerDone, so the comparisons with <, > and >= elsewhere depend on this numeric order.
     */
    static final int RUNNING    = 0;
    static final int SHUTDOWN   = 1;
    static final int TERMINATED = 2;

    /**
     * 落とし込むタスク一覧
     */
	private final BlockingQueue<Runnable> taskQueue;

	/**
	 * 排他制御用ロック
	 */
    private final ReentrantLock mainLock;
    /**
     * Waited on by awaitTermination and signalled under mainLock when the pool becomes TERMINATED.
     */
    private final Condition termination;
	
    /**
     * スレッド一覧
     */
    private final HashSet<Worker> workers;

    /**
     * スレッドの寿命
     */
    private volatile long  keepAliveTime;
    
    /**
     * スレッドの最小数
     */
    private volatile int minPoolCount;
    
    /**
     * スレッドの最大数
     */
    private volatile int maxPoolCount;
    
    /**
     * スレッド数
     */
    private volatile int poolCount;
    
    /**
     * スレッドファクトリ
     */
    private volatile ThreadFactory threadFactory;
    
    /**
     * 今までの最大スレッド数
     */
    private int largestPoolCount;
    
    /**
     * プールコンフィグ（動的更新用に唯一のコンフィグを保持）
     */
    private PoolConfig config = null;
    
    /**
     * アクティブなスレッド数
     */
    private AtomicInteger activeCount = new AtomicInteger();
	
    
    /**
     * 最小・最大のスレッド数を指定する
     * @param minPoolCount 最小スレッド数
     * @param maxPoolCount 最大スレッド数
     * @param keepAliveTime スレッドの寿命(ms)
     */
	public ThreadPool(int minPoolCount, int maxPoolCount, long keepAliveTime) {
		// All checks run before any field is set, so a rejected argument starts no thread.
		if (minPoolCount <= 0)
			throw new IllegalArgumentException("minPoolCount under zero");
		if (maxPoolCount <= 0)
			throw new IllegalArgumentException("maxPoolCount under zero");
		if (maxPoolCount < minPoolCount)
			throw new IllegalArgumentException("maxPoolCount < minPoolCount");
		if (keepAliveTime <= 0)
			throw new IllegalArgumentException("keepAliveTime under zero");
		
		this.mainLock = new ReentrantLock();
		this.termination = mainLock.newCondition();
		this.workers = new HashSet<Worker>();
		this.taskQueue = new LinkedBlockingQueue<Runnable>();
		
		this.minPoolCount = minPoolCount;
		this.maxPoolCount = maxPoolCount;
		// Stored in nanoseconds because getTask polls with NANOSECONDS; for example 1000 ms
		// becomes 1,000,000,000 ns.
		this.keepAliveTime = TimeUnit.MILLISECONDS.toNanos(keepAliveTime);
        this.threadFactory = Executors.defaultThreadFactory();
		
        // Starts minPoolCount workers up front; with a null first task each goes straight to
        // getTask and blocks on take.
        for (int i=0; i<minPoolCount; ++i){
        	addThreadIfUnderMaxPoolCount(null);
        }
	}

	/**
	 * プールコンフィグで初期化を行う
	 * @param config 設定情報
	 * 
	 */
	public ThreadPool(PoolConfig config){
		this(config.getMinCount(), config.getMaxCount(), config.getLifeTime());
		this.config = config;
	}
	
	/**
	 * プールコンフィグのアップデート
	 */
	public void configure(){
		// Does nothing for a pool built without a PoolConfig. Min is set before max, so raising
		// both works: setMinPoolCount lifts max if needed, then setMaxPoolCount checks against the
		// new min.
		if(config != null){
			mainLock.lock();
			try{
	        	this.setMinPoolCount(config.getMinCount());
	        	this.setMaxPoolCount(config.getMaxCount());
	        	this.setKeepAliveTime(config.getLifeTime(), TimeUnit.MILLISECONDS);
			}finally{
				mainLock.unlock();
			}
		}
	}
	
	/* (非 Javadoc)
	 * @see java.util.concurrent.Executor#execute(java.lang.Runnable)
	 */
	public void execute(Runnable task) {
		// Any state other than RUNNING rejects, so tasks submitted after shutdown are never
		// queued.
		if(runState != RUNNING){
			throw new RejectedExecutionException();
		}
		
		// A new thread is created only when no worker is idle; with max 5, poolCount 3 and 3
		// active, a fourth thread starts with this task, while with 5 of 5 active the task waits
		// in the queue.
		if (getIdleCount() == 0 && addThreadIfUnderMaxPoolCount(task)){
			return;
		}
		taskQueue.add(task);
	}
	
	private boolean addThreadIfUnderMaxPoolCount(Runnable firstTask){
		Thread t = null;
		final ReentrantLock mainLock = this.mainLock;
		mainLock.lock();
		try {
			// Checked under the lock so concurrent callers cannot push poolCount past maxPoolCount
			// or add threads once shutdown has begun.
			if (poolCount < maxPoolCount && runState == RUNNING){
				t = addThread(firstTask);
			}
		} finally {
			mainLock.unlock();
		}
		
		if (t == null){
			return false;
		}
		// The thread is started after the lock is released, so the new worker can take mainLock
		// without waiting on this caller.
		t.start();
		return true;
	}
	
	/**
	 * Caller must hold mainLock. If the factory returns null, nothing is recorded and null is
	 * returned, which callers treat as no thread added.
	 */
	private Thread addThread(Runnable firstTask){
		Worker w = new Worker(firstTask);
		Thread t = threadFactory.newThread(w);
		if (t != null) {
			t.setDaemon(true);
			w.thread = t;
			workers.add(w);
			int nt = ++poolCount;
			if (nt > largestPoolCount)
				largestPoolCount = nt;
		}
		return t;
	}
	
	/**
	 * Returns the next task, or null when the calling worker should end.
	 */
	private Runnable getTask() {
		// An interrupt, such as the one shutdown sends through interruptIfIdle, ends the current
		// wait; the loop then rechecks runState.
		for (;;) {
			try {
				if (runState > SHUTDOWN){
					return null;
				}
				
				Runnable r;
				// After shutdown, poll does not wait, so the remaining tasks drain. Above
				// minPoolCount, the wait is at most keepAliveTime so surplus threads can time out.
				// Otherwise take blocks to keep the core threads.
				if (runState == SHUTDOWN){
					r = taskQueue.poll();
				}else if (poolCount > minPoolCount){
					r = taskQueue.poll(keepAliveTime, TimeUnit.NANOSECONDS);
				}else{
					r = taskQueue.take();
				}
				
				if (r != null){
					return r;
				}
				// Null means a timeout or an empty queue after shutdown; if workerCanExit refuses,
				// the loop waits again.
				if (workerCanExit()){
					return null;
				}
			} catch (InterruptedException ie) {
			}
		}
	}
	
	private boolean workerCanExit(){
		final ReentrantLock mainLock = this.mainLock;
		mainLock.lock();
		
		boolean canExit;
		try {
			// With min 2 and poolCount 3, the worker may exit and poolCount becomes 2; at
			// poolCount 2 it exits only after shutdown with an empty queue. Deciding and
			// decrementing under one lock stops two timing-out workers from both dropping below
			// the minimum while running.
			canExit = poolCount > minPoolCount	|| (runState >= SHUTDOWN && taskQueue.isEmpty());
			if (canExit) {
				--poolCount;
			}
		} finally {
			mainLock.unlock();
		}
		
		return canExit;
	}
	
	/**
	 * Called from Worker.run's finally on every exit, whether normal or by exception.
	 */
	void workerDone(Worker w){
		Thread t = null;
		final ReentrantLock mainLock = this.mainLock;
		mainLock.lock();
		
		try {
			workers.remove(w);
			// exitCounted is false when run ended through a task exception, so poolCount is
			// lowered here instead.
			if (!w.exitCounted) {
				--poolCount;
			}
			// Once shut down, the last worker to exit marks the pool TERMINATED and wakes awaitTermination.
			if (workers.isEmpty() && runState >= SHUTDOWN) {
				runState = TERMINATED;
				termination.signalAll();
			} else if (runState == RUNNING && poolCount < minPoolCount) {
				t = addThread(null);
			}
		} finally {
			mainLock.unlock();
		}
		if (t != null) {
			t.start();
		}
	}

	/* (非 Javadoc)
	 * @see java.util.concurrent.ExecutorService#shutdown()
	 */
	public void shutdown() {
		 final ReentrantLock mainLock = this.mainLock;
		 mainLock.lock();
		 
		 try {
			 if (runState < SHUTDOWN){
				 runState = SHUTDOWN;
			 }
			// Interrupts only idle workers; a worker running a task holds runLock, so tryLock
			// fails and that task is not interrupted.
			for (Worker w : workers){
				w.interruptIfIdle();
			}
		 } finally {
            mainLock.unlock();
        }
	}

	/* (非 Javadoc)
	 * @see java.util.concurrent.ExecutorService#shutdownNow()
	 */
	public List<Runnable> shutdownNow() {
		// The state changes first, so execute rejects new tasks; the still-queued tasks are then
		// moved into the returned list.
		shutdown();
		List<Runnable> taskList = new ArrayList<Runnable>();
		this.taskQueue.drainTo(taskList);
		return taskList;
	}

	/* (非 Javadoc)
	 * @see java.util.concurrent.ExecutorService#isShutdown()
	 */
	public boolean isShutdown() {
		return runState != RUNNING;
	}

	/* (非 Javadoc)
	 * @see java.util.concurrent.ExecutorService#isTerminated()
	 */
	public boolean isTerminated() {
		return runState == TERMINATED;
	}
	
    /**
     * Looks only at queued tasks, not at a first task given directly to a Worker or at a task
     * already running.
     */
    public boolean hasTask(Runnable task) {
    	return this.taskQueue.contains(task);
    }

	/* (非 Javadoc)
	 * @see java.util.concurrent.ExecutorService#awaitTermination(long, java.util.concurrent.TimeUnit)
	 */
	public boolean awaitTermination(long time, TimeUnit unit) {
		long nanos = unit.toNanos(time);
		final ReentrantLock mainLock = this.mainLock;
		mainLock.lock();
		
		try {
			// Returns true at once if already terminated; a non-positive timeout only checks the
			// state.
			if(runState == TERMINATED){
				return true;
			}
			if(nanos <= 0){
				return false;
			}
			try{
				nanos = termination.awaitNanos(nanos);
				// awaitNanos returns the time left, so a positive value means the signal came
				// before the timeout; an interrupt falls through to false.
				return nanos > 0;
			}catch(InterruptedException ie){
			}
		} finally {
			mainLock.unlock();
		}
		
		return false;
	}

	/**
	 * 最小スレッド数を指定する
	 * @param minPoolCount スレッドの最小数
	 */
	public void setMinPoolCount(int minPoolCount) {
		if(minPoolCount <= 0){
			throw new IllegalArgumentException("minPoolCount under zero");
		}
		// A minimum above the current maximum raises the maximum to match, where setMaxPoolCount
		// instead throws. No thread is started or stopped here; the new value takes effect as
		// workers pass through getTask, workerCanExit and workerDone.
		if(maxPoolCount < minPoolCount){
			maxPoolCount = minPoolCount;
		}
		
		final ReentrantLock mainLock = this.mainLock;
		mainLock.lock();
		
		try {
			this.minPoolCount = minPoolCount;
		} finally {
			mainLock.unlock();
		}
	}
	
	/**
	 * 最小スレッド数を取得する
	 * @return スレッドの最小数
	 */
	public int getMinPoolCount() {
		return minPoolCount;
	}
	
	/**
	 * 最大スレッド数を指定する
	 * @param maxPoolCount スレッドの最大数
	 */
	public void setMaxPoolCount(int maxPoolCount) {
		if(maxPoolCount <= 0){
			throw new IllegalArgumentException("maxPoolCount under zero");
		}
		// Compared with the current minimum, so a call order that meets the minimum first is
		// needed.
		if(maxPoolCount < minPoolCount){
			throw new IllegalArgumentException("maxPoolCount < minPoolCount");
		}

		final ReentrantLock mainLock = this.mainLock;
		mainLock.lock();
		
		try {
			this.maxPoolCount = maxPoolCount;
		} finally {
			mainLock.unlock();
		}
	}
	
	/**
	 * 最大スレッド数を取得する
	 * @return スレッドの最大数
	 */
	public int getMaxPoolCount() {
		return maxPoolCount;
	}
	
	/**
	 * スレッドの寿命を指定する
	 * @param time スレッドの寿命
	 * @param unit 時間の単位
	 */
	public void setKeepAliveTime(long time, TimeUnit unit) {
		if(time <= 0){
			throw new IllegalArgumentException("time under zero");
		}
		// Used by the next timed poll; waits already in progress keep their old timeout.
		this.keepAliveTime = unit.toNanos(time);
	}

	/**
	 * タスクを取り除く
	 * @param task　タスク
	 * @return 成功:true, 失敗:false
	 */
	public boolean remove(Runnable task){
		return this.taskQueue.remove(task);
	}
	
	/**
	 * タスクの数を取得する
	 * @return タスク数
	 */
    public int getTaskCount() {
    	return taskQueue.size();
    }

	/**
	 * スレッドの数を取得する
	 * @return スレッド数
	 */
    public int getPoolCount() {
    	return poolCount;
    }

	/**
	 * アクティブスレッドの数を取得する
	 * @return アクティブスレッドの数
	 */
    public int getActiveCount() {
    	return activeCount.intValue();
    }

	/**
	 * アイドルスレッドの数を取得する
	 * @return アイドルスレッドの数
	 */
    public int getIdleCount() {
    	// Example: poolCount 4 with 1 active gives 3 idle.
    	return poolCount - getActiveCount();
    }

	/**
	 * 今までの最大のスレッド数を取得する
	 * @return 最大スレッド数
	 */
    public int getLargestPoolCount() {
        final ReentrantLock mainLock = this.mainLock;
        // Taken under the lock because largestPoolCount is not volatile and is written under
        // mainLock in addThread.
        mainLock.lock();
        
        try {
        	return largestPoolCount;
        } finally {
        	mainLock.unlock();
        }
    }

	/**
	 * ワーカースレッド
	 */
    private final class Worker implements Runnable {
    	/**
    	 * Held while a task runs, which is how isActive sees a busy worker and interruptIfIdle
    	 * skips it.
    	 */
    	private final ReentrantLock runLock = new ReentrantLock();
    	private Runnable firstTask;
    	private Thread thread;
    	private boolean exitCounted;
    	
    	public Worker(Runnable firstTask){
    		this.firstTask = firstTask;
    	}
    	
    	public boolean isActive(){
    		return runLock.isLocked();
    	}
    	
    	public void interruptIfIdle(){
    		final ReentrantLock runLock = this.runLock;
    		if(runLock.tryLock()){
    			try{
    				// runLock is reentrant, so the worker's own thread gets it again when a task
    				// calls shutdown; this check keeps that thread from interrupting itself.
    				if(thread != Thread.currentThread()){
    					thread.interrupt();
    				}
    			}finally{
    				runLock.unlock();
    			}
    		}
    	}
    	
    	public void run(){
    		try {
    			Runnable task = firstTask;
        		// Cleared so the first task is not kept after it runs; the loop then pulls from
        		// getTask until it returns null.
        		firstTask = null;
        		while (task != null || (task = getTask()) != null) {
        			runLock.lock();
        			try {
        				// Rises and falls around each task; getIdleCount, and through it execute,
        				// depend on this count.
        				activeCount.incrementAndGet();
        				
        				task.run();
        				
        			} catch (RuntimeException ex) {
        				// Rethrowing leaves the loop before exitCounted is set, so workerDone
        				// subtracts this worker and may start a replacement.
        				throw ex;
        			} finally {
        				activeCount.decrementAndGet();
        				
        				task = null;
        				runLock.unlock();
        			}
        		}
        		exitCounted = true;
    		} finally {
    			workerDone(this);
    		}
    	}
    }
}
