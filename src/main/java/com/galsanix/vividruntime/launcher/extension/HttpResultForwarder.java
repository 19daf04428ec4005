/*
 * Adapts ResultListener to the runtime: onResult passes its five ints to Runtime.HttpResponse in
 * the same order and adds nothing.
 */
package com.galsanix.vividruntime.launcher.extension;

import com.norratro.utils.service.ResultListener;

/**
 * Passes every HTTP result on to the runtime unchanged.
 */
final class HttpResultForwarder implements ResultListener{

	HttpResultForwarder(MyHttp httpIf){
		http = httpIf;
	}
	final MyHttp http;

	public final void onResult(final int callbackType, final int str_size,final int ptr_size, final int eTAG, final int httpStatus) {
		com.galsanix.vividruntime.launcher.Runtime.HttpResponse(
				callbackType,
				str_size,
				ptr_size, eTAG,
				httpStatus);
	}
}
