/*
 * Declares the calls a client makes on the download service. DownloadBinderBase sends every
 * argument and result with Parcel.writeValue, and only int and String types appear here. Each
 * method's transaction code comes from its place in sorted order, not from its position in this
 * list.
 */
package com.galsanix.vividruntime.launcher;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * What DownloadService's binder offers: the download, install and uninstall queues, their state,
 * and pausing, resuming and ending the service. Get one from the bound IBinder with
 * {@link DownloadBinderBase#asInterface}.
 */
public interface IDownloadService extends IInterface {
	/**
	 * A caller of the proxy gets RemoteException when the binder's transact fails, for example
	 * when the service's process has died.
	 */
	int getServiceState() throws RemoteException;
	int getNetworkState() throws RemoteException;
	void pauseService() throws RemoteException;
	void resumeService() throws RemoteException;
	int getDownloadStatus(int pos) throws RemoteException;
	void cancelDownload(String appid) throws RemoteException;
	void addUninstallList(String title, String executable) throws RemoteException;
	/**
	 * The six strings are sent in declaration order, and onTransact reads them back in the same
	 * order.
	 */
	void addFileDownloadList(String url, String appid, String buildNo, String title, String developer,
			String arg1) throws RemoteException;
	void addInstallList(String driver, String title, String appid, String developer, String installSizeKb)
			throws RemoteException;
	void finishProcess() throws RemoteException;
	void logoutProcess() throws RemoteException;
	int getDownloadListSize() throws RemoteException;
	int getDownloadProgress(int pos) throws RemoteException;
	int getDownloadedSize(int pos) throws RemoteException;
	int getDownloadSize(int pos) throws RemoteException;
	String getDownloadFilename(int pos) throws RemoteException;
	String getDownloadTitle(int pos) throws RemoteException;
	String getDownloadDeveloper(int pos) throws RemoteException;
	String getDownloadArg1(int pos) throws RemoteException;
	String getDownloadId(int pos) throws RemoteException;
	String getUninstallId(int pos) throws RemoteException;
	int getUninstallCount() throws RemoteException;
	int getLastErrorCode() throws RemoteException;
	void addFileUninstallList(String title, String executable) throws RemoteException;
	int addVerify(String executable) throws RemoteException;
}
