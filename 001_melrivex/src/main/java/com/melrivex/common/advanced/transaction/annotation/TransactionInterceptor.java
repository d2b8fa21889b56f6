/*
 * Wraps a method call in a JTA transaction chosen by an integer propagation code.
 * prepareTransaction reads the thread's status from the manager in TransactionHome, then begins,
 * joins, suspends or rejects a transaction; invoke runs the method and commits or rolls back. The
 * per-thread activeItem points at the Item of the innermost transaction this class began, so
 * suspended transactions can be restored and commit listeners attach to the one that will commit.
 * ConnectionHome's isolation level is saved before each call and restored after it.
 * TransactionListenerHome's listener hears begin, success and error only for transactions begun
 * here.
 */
package com.melrivex.common.advanced.transaction.annotation;

import com.melrivex.common.advanced.aop.cglib.CglibMethodInvocation;
import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.db.ConnectionHome;
import com.melrivex.common.advanced.transaction.TransactionHome;
import com.melrivex.common.advanced.transaction.monitor.TransactionInfo;
import com.melrivex.common.advanced.transaction.monitor.TransactionListenerHome;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.ReflectUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事务拦截器
 * 
 * 
 * <h3>Spring、EJB3事务传播类型及对应JDBC设置：</h3>
 * <table border="1" width="100%" cellpadding="0" cellspacing="0">
 * <tr>
 * <td>Spring传播类型</td>
 * <td>EJB3传播类型</td>
 * <td>事务设置</td>
 * <td>JDBC设置</td>
 * </tr>
 * <tr>
 * <td>PROPAGATION_REQUIRED</td>
 * <td>TransactionAttributeType.REQUIRED</td>
 * <td>无事务，则新事务；有事务，则加入</td>
 * <td>connection: autocommit=false</td>
 * </tr>
 * <tr>
 * <td>PROPAGATION_MANDATORY</td>
 * <td>TransactionAttributeType.MANDATORY</td>
 * <td>无事务，则异常；有事务，则加入</td>
 * <td>connection: autocommit=false</td>
 * </tr>
 * <tr>
 * <td>PROPAGATION_REQUIRES_NEW</td>
 * <td>TransactionAttributeType.REQUIRES_NEW</td>
 * <td>无事务，则新事务；有事务，则悬置事务并新事务</td>
 * <td>connection: autocommit=false</td>
 * </tr>
 * <tr>
 * <td>PROPAGATION_NOT_SUPPORTED</td>
 * <td>TransactionAttributeType.NOT_SUPPORTED</td>
 * <td>无事务，则非事务；有事务，则悬置事务</td>
 * <td>connection: autocommit=true</td>
 * </tr>
 * <tr>
 * <td>PROPAGATION_SUPPORTS</td>
 * <td>TransactionAttributeType.SUPPORTS</td>
 * <td>无事务，非事务执行；有事务，则加入</td>
 * <td>connection: autocommit=true/false</td>
 * </tr>
 * <tr>
 * <td>PROPAGATION_NEVER</td>
 * <td>TransactionAttributeType.NEVER</td>
 * <td>无事务，非事务执行；有事务，则异常</td>
 * <td>connection: autocommit=true</td>
 * </tr>
 * <tr>
 * <td>PROPAGATION_NESTED</td>
 * <td></td>
 * <td>在嵌套事务内执行；如遇单独提交，则存入队列，待到外层事务提交后执行</td>
 * <td>connection: autocommit=false, savepoint</td>
 * </tr>
 * <tr>
 * <td>隔离级别</td>
 * <td></td>
 * <td>将影响JDBC的connection</td>
 * <td>connection: transaction-isolation</td>
 * </tr>
 * <tr>
 * <td>超时设置</td>
 * <td></td>
 * <td>将影响超时后的结果</td>
 * <td>transaction: rollback</td>
 * </tr>
 * </table>
 * 
 */
public class TransactionInterceptor implements MethodInterceptor {
	private static final Logger logger = LoggerFactory.getLogger(TransactionInterceptor.class);

	private Method method;
	private int propagation;
	private int isolation;
	private int timeout;
	/**
	 * Set only by beginTransaction and by resume; a call that joins an existing transaction leaves
	 * it pointing at the outer Item, so addCommitListener queues on the transaction that will
	 * commit.
	 */
	private static final ThreadLocal<Item> activeItem = new ThreadLocal<>();

	/**
	 * The annotation must be a Transaction, and its three values are copied once, so every call
	 * through this interceptor uses the same settings.
	 */
	public TransactionInterceptor(Method method, Annotation annotation) {
		Transaction transaction = (Transaction) annotation;
		this.method = method;
		this.propagation = transaction.propagation();
		this.isolation = transaction.isolation();
		this.timeout = transaction.timeout();
	}

	public TransactionInterceptor(Method method, int propagation, int isolation, int timeout) {
		this.method = method;
		this.propagation = propagation;
		this.isolation = isolation;
		this.timeout = timeout;
	}

	/**
	 * 事务拦截方法
	 *
	 * @param invocation 被执行方法的代理
	 * @return 方法执行后的返回值
	 * @throws Throwable 异常信息
	 */
	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		// Errors thrown while preparing propagate directly and do not go through the rollback path
		// below.
		Item item = prepareTransaction(invocation);

		Object result = null;
		try {
			result = invocation.proceed();
		} catch (Throwable t) {
			// Rollback errors are only logged, so the caller always receives the method's own
			// throwable.
			completeTransactionAfterThrowing(item, t);
			throw t;
		}

		// A commit is attempted only after a normal return, and a commit failure is thrown from
		// here instead of the result.
		commitTransactionAfterReturning(item);

		return result;
	}

	/**
	 * 准备事务
	 *
	 * @param invocation 被执行方法的代理
	 * @return 事务执行信息
	 * @throws Exception 异常信息
	 */
	private Item prepareTransaction(MethodInvocation invocation) throws Exception {
		logger.trace("Prepare transaction");
		Item item = new Item();
		item.info.setMethod(method);
		item.info.setPropagation(propagation);
		item.info.setIsolation(isolation);
		item.info.setTimeout(timeout);
		// A CGLIB proxy is a generated subclass, so its superclass is the bean's own class; for
		// other invocations the target object's class is used directly.
		if (invocation instanceof CglibMethodInvocation) {
			item.info.setContainerClass(invocation.getThis().getClass().getSuperclass());
			item.info.setContainerName(((CglibMethodInvocation) invocation).getThisName());
		} else {
			item.info.setContainerClass(invocation.getThis().getClass());
		}
		// Read before anything changes so that both completion paths can restore the caller's
		// level.
		item.oldIsolationLevel = ConnectionHome.getIsolationLevel();

		// Any status other than STATUS_NO_TRANSACTION, including a transaction already marked for
		// rollback, takes the existing-transaction branch.
		int status = TransactionHome.getTransactionManager().getStatus();
		if (status == Status.STATUS_NO_TRANSACTION) {
			handleNewTransaction(item);
		} else {
			handleExistingTransaction(item);
		}

		return item;
	}

	/**
	 * 处理新的事务
	 *
	 * @param item 事务执行信息
	 * @throws Exception 异常信息
	 */
	private void handleNewTransaction(Item item) throws Exception {
		// 无事务：2为MANDATORY，0为REQUIRED，3为REQUIRES_NEW
		if (propagation == 2) {
			throw new SystemException(AdvancedExceptionCode.DB_TRANSACTION_MANDATORY, ReflectUtil.getFullName(method));
		} else if (propagation == 0 || propagation == 3) {
			beginTransaction(item);
		}
		ConnectionHome.setIsolationLevel(isolation);
	}

	/**
	 * 处理已存在的事务
	 *
	 * @param item 事务执行信息
	 * @throws Exception 异常信息
	 */
	private void handleExistingTransaction(Item item) throws Exception {
		logger.trace("Transaction already exists");
		try {
			// 有事务：5为NEVER，4为NOT_SUPPORTED，3为REQUIRES_NEW
			if (propagation == 5) {
				throw new SystemException(AdvancedExceptionCode.DB_TRANSACTION_UNEXPECTED,
						ReflectUtil.getFullName(method));
			} else if (propagation == 4) {
				logger.trace("Suspend transaction: transaction not supported");
				// Clearing activeItem makes listeners registered during the non-transactional call
				// run at once, and the saved Item is put back when the outer transaction is
				// resumed.
				item.suspendedTransaction = TransactionHome.getTransactionManager().suspend();
				item.suspendedItem = activeItem.get();
				activeItem.remove();
				ConnectionHome.setIsolationLevel(isolation);
			} else if (propagation == 3) {
				logger.trace("Suspend transaction: requires new transaction");
				item.suspendedTransaction = TransactionHome.getTransactionManager().suspend();
				item.suspendedItem = activeItem.get();
				activeItem.remove();
				beginTransaction(item);
				ConnectionHome.setIsolationLevel(isolation);
			} else if (isolation != item.oldIsolationLevel) {
				String message = "[Transaction] The isolation level on method {} differs from existing value ({})";
				String methodFullName = method.getDeclaringClass().getName() + "." + method.getName();
				logger.warn(message, methodFullName, item.oldIsolationLevel);
			}
		} catch (Throwable t) {
			logger.trace("Transaction operation failed", t);
			resumeSuspendedTransaction(item);
			throw t;
		}
	}

	/**
	 * 开启新的事务
	 *
	 * @param item 事务执行信息
	 * @throws Exception 异常信息
	 */
	private void beginTransaction(Item item) throws Exception {
		logger.trace("Begin transaction");
		TransactionManager tm = TransactionHome.getTransactionManager();

		// The timeout applies to the transactions the thread begins after it is set; for
		// Timeout.DEFAULT it is 0, which keeps the transaction manager's own timeout.
		tm.setTransactionTimeout(timeout == Timeout.DEFAULT ? 0 : timeout);
		tm.begin();

		// Set only after begin succeeds, so a call commits or rolls back only a transaction it
		// began itself.
		item.isNewTransaction = true;

		// The serial returned by the listener is what later onSuccess and onError calls use to
		// refer to this transaction.
		item.serial = TransactionListenerHome.getListener().onBegin(item.info);

		activeItem.set(item);
	}

	/**
	 * 事务报错后的事务处理
	 *
	 * @param item 事务执行信息
	 * @param t 异常信息
	 */
	private void completeTransactionAfterThrowing(Item item, Throwable t) {
		logger.trace("Rollback transaction on error");

		// Joined or non-transactional calls do not roll back here; the outcome is left to
		// whichever call began the transaction.
		if (item.isNewTransaction) {
			try {
				TransactionHome.getTransactionManager().rollback();
			} catch (Throwable x) {
				logger.error("[Transaction] Rollback failed: serial=" + item.serial, x);
			} finally {
				// In finally, so activeItem is cleared and the listener is told even when rollback
				// fails; queued commit listeners are dropped without running.
				activeItem.remove();
				TransactionListenerHome.getListener().onError(item.serial, t);
			}
		}

		resumeSuspendedTransaction(item);
		ConnectionHome.setIsolationLevel(item.oldIsolationLevel);
	}

	/**
	 * 正常执行方法后的事务提交
	 *
	 * @param item 事务执行信息
	 * @throws Throwable 异常信息
	 */
	private void commitTransactionAfterReturning(Item item) throws Throwable {
		logger.trace("Commit transaction");

		try {
			// Commit listeners run only after a successful commit and after activeItem is cleared,
			// so a listener that calls addCommitListener has its new listener run at once.
			if (item.isNewTransaction) {
				try {
					TransactionHome.getTransactionManager().commit();
					TransactionListenerHome.getListener().onSuccess(item.serial);
				} catch (Throwable t) {
					TransactionListenerHome.getListener().onError(item.serial, t);
					throw t;
				} finally {
					activeItem.remove();
				}

				// commit listeners
				if (item.commitListeners != null) {
					for (Runnable listener : item.commitListeners) {
						listener.run();
					}
				}
			}
		} catch (RollbackException e) {
			throw new SystemException(AdvancedExceptionCode.DB_TRANSACTION_ROLLBACK, e);
		} finally {
			// In finally, so the outer transaction is resumed and isolation restored even when
			// commit or a listener throws.
			resumeSuspendedTransaction(item);
			ConnectionHome.setIsolationLevel(item.oldIsolationLevel);
		}
	}

	/**
	 * 恢复被暂停的事务
	 *
	 * @param item 事务执行信息
	 */
	private void resumeSuspendedTransaction(Item item) {
		if (item.suspendedTransaction != null) {
			logger.trace("Resume suspended transaction");
			try {
				// A failed resume is only logged, and activeItem is then left unset rather than
				// pointing at the suspended Item.
				TransactionHome.getTransactionManager().resume(item.suspendedTransaction);
				activeItem.set(item.suspendedItem);
			} catch (Throwable t) {
				logger.error("[Transaction] Failed to resume suspended transaction", t);
			}
		}
	}

	/**
	 * 添加事务提交监听器
	 *
	 * @param listener 事务提交后执行的监听器
	 */
	public static void addCommitListener(Runnable listener) {
		// With no transaction begun on this thread, the listener runs now on the caller's thread;
		// otherwise listeners are queued in order of registration.
		Item item = activeItem.get();
		if (item == null) {
			listener.run();
		} else {
			if (item.commitListeners == null) {
				item.commitListeners = new ArrayList<>();
			}
			item.commitListeners.add(listener);
		}
	}

	/**
	 * 事务执行信息
	 */
	private static class Item {
		TransactionInfo info = new TransactionInfo();
		long serial = 0;
		javax.transaction.Transaction suspendedTransaction = null;
		Item suspendedItem = null;
		/**
		 * Isolation.DEFAULT until prepareTransaction reads the current level.
		 */
		int oldIsolationLevel = Isolation.DEFAULT;
		boolean isNewTransaction = false;
		List<Runnable> commitListeners;
	}
}
