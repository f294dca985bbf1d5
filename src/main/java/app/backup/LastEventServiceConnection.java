/*
 * One-shot connection to the schedule service. Once bound, it asks the service for the next
 * schedule time, shows it in the given view through LastEventTabFactory.showNextWakeup, and then
 * unbinds itself. A RemoteException is only printed, and the unbind still runs afterwards.
 * Disconnection is ignored because nothing from the binder is kept.
 */
package app.backup;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;

final class LastEventServiceConnection implements ServiceConnection
  {
	private LastEventTabFactory owner;
    private View view;

    LastEventServiceConnection(LastEventTabFactory paramLastEventTabFactory, View paramView)
    {
      this.owner = paramLastEventTabFactory;
     this.view = paramView;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      Log.i(MainActivity.getLogTag(), "onServiceConnected()");
      ScheduleRpc service = ScheduleRpc.Stub.asInterface(binder);
      try
      {
        long wakeup = service.getNextScheduleTime2();
        LastEventTabFactory.showNextWakeup(this.owner, this.view, wakeup);
      }
      catch (RemoteException localRemoteException)
      {
        localRemoteException.printStackTrace();
      }
      this.owner.activity.unbindService(this);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
    }
  }
