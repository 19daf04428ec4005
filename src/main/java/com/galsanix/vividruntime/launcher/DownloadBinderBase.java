/*
 * Does by reflection what generated AIDL code does. Each process sorts IDownloadService's methods
 * by their generic signature, so a method's index is the same on both sides, and its transaction
 * code is that index plus one. The proxy writes the interface token and each argument with
 * writeValue, transacts, then reads the exception or the return value. onTransact checks the
 * token, reads one value per parameter, invokes the method on this binder and writes the result
 * back.
 */
package com.galsanix.vividruntime.launcher;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The binder side of {@link IDownloadService}, as an AIDL stub would be: DownloadService runs in
 * a process of its own, so a caller in another process gets a proxy that sends each call, its
 * int and String arguments and its answer through the binder; a caller in the same process gets
 * the service's binder itself.
 */
public abstract class DownloadBinderBase extends Binder implements IDownloadService {

	static final String DESCRIPTOR = IDownloadService.class.getName();

	/** The methods in a fixed order; a method's transaction code is its index plus one. */
	static final Method[] METHODS = IDownloadService.class.getDeclaredMethods();

	static {
		// getDeclaredMethods() has no fixed order, so this sort is what makes the codes of caller
		// and service agree. Adding or renaming a method can shift the codes of the methods sorted
		// after it.
		Arrays.sort(METHODS, new Comparator<Method>() {
			public int compare(Method a, Method b) {
				return a.toGenericString().compareTo(b.toGenericString());
			}
		});
	}

	public DownloadBinderBase() {
		attachInterface(this, DESCRIPTOR);
	}

	public static IDownloadService asInterface(final IBinder binder) {
		if (binder == null) {
			return null;
		}
		// In the service's own process the binder is the object itself, so calls reach it
		// directly, with no parceling.
		if (binder.queryLocalInterface(DESCRIPTOR) instanceof IDownloadService) {
			return (IDownloadService) binder.queryLocalInterface(DESCRIPTOR);
		}
		return (IDownloadService) Proxy.newProxyInstance(IDownloadService.class.getClassLoader(),
				new Class<?>[] { IDownloadService.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// asBinder is answered locally with the remote binder and is never sent.
						if (method.getName().equals("asBinder")) {
							return binder;
						}
						Parcel data = Parcel.obtain();
						Parcel reply = Parcel.obtain();
						try {
							data.writeInterfaceToken(DESCRIPTOR);
							for (Object arg : args == null ? new Object[0] : args) {
								data.writeValue(arg);
							}
							// indexOf matches through Method.equals, which fits the interface
							// method the proxy receives. For example, the third method in sorted
							// order is sent as code 3.
							binder.transact(Arrays.asList(METHODS).indexOf(method) + 1, data, reply, 0);
							reply.readException();
							return method.getReturnType() == void.class ? null
									: reply.readValue(DownloadBinderBase.class.getClassLoader());
						} finally {
							data.recycle();
							reply.recycle();
						}
					}
				});
	}

	public IBinder asBinder() {
		return this;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		// Codes outside 1 to METHODS.length, such as the system's own transactions, go to Binder's
		// default handling.
		if (code < 1 || code > METHODS.length) {
			return super.onTransact(code, data, reply, flags);
		}
		data.enforceInterface(DESCRIPTOR);
		Method method = METHODS[code - 1];
		Object[] args = new Object[method.getParameterTypes().length];
		for (int i = 0; i < args.length; i++) {
			args[i] = data.readValue(DownloadBinderBase.class.getClassLoader());
		}
		try {
			Object result = method.invoke(this, args);
			reply.writeNoException();
			if (method.getReturnType() != void.class) {
				reply.writeValue(result);
			}
		} catch (InvocationTargetException e) {
			// An unchecked exception from the method is written to the reply as it is; a checked
			// one is wrapped in IllegalStateException first.
			reply.writeException(e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
					: new IllegalStateException(e.getCause()));
		} catch (IllegalAccessException e) {
			reply.writeException(new IllegalStateException(e));
		}
		return true;
	}
}
