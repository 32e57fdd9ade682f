/*
 * A FutureTask over a RespCaller that also keeps the session and caller it was built with; its
 * timed get returns null instead of throwing when the wait times out, is interrupted or the task
 * fails.
 */
package cn.calvilix.sms.sgip.mt.client;

import cn.calvilix.sms.sgip.RespCaller;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.session.IoSession;

public class SubmitFuture extends FutureTask<Byte> {
    
    private IoSession session;

    private RespCaller caller;
    
    public SubmitFuture(RespCaller callable, IoSession session) {
        super(callable);
        
        caller = callable;
        this.session = session;
    }

    @Override
    public Byte get() throws InterruptedException, ExecutionException {
       return super.get();
    }

    @Override
    public Byte get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        Byte result = null;
        try {
        // Any exception from the wait is discarded, so a null result is the only sign that the
        // wait failed.
        result = super.get(timeout, unit);
        }catch(Exception e) {
            
        }
        
        return result;
    }

    
    
}
