/*
 * Stand-in for a Bukkit server's scheduler: it counts ticks and runs each task once its tick has come.
 * Asynchronous tasks run on the tick too, as the stand-in has one thread.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler
{
	private final List<Task> tasks = new ArrayList<Task>();
	private long currentTick = 0;

	private class Task implements BukkitTask
	{
		private final Runnable runnable;
		private final long dueTick;

		Task(Runnable runnable, long delay)
		{
			this.runnable = runnable;
			this.dueTick = currentTick + Math.max(1, delay);
		}

		@Override
		public void cancel()
		{
			tasks.remove(this);
		}
	}

	@Override
	public BukkitTask runTask(Plugin plugin, Runnable task)
	{
		return runTaskLater(plugin, task, 1);
	}

	@Override
	public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay)
	{
		Task scheduled = new Task(task, delay);
		tasks.add(scheduled);
		return scheduled;
	}

	@Override
	public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay)
	{
		return runTaskLater(plugin, task, delay);
	}

	/**
	 * One server tick: runs, in the order they were scheduled, the tasks due by now.
	 */
	public void tick()
	{
		currentTick++;
		for (Task task : new ArrayList<Task>(tasks))
		{
			if (task.dueTick <= currentTick && tasks.remove(task))
			{
				try
				{
					task.runnable.run();
				}
				catch (RuntimeException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
