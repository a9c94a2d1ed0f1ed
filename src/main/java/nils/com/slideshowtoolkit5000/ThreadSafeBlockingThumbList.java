package nils.com.slideshowtoolkit5000;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * A list of unique ints whose semaphore permits track additions. Consumers take from the back, so
 * the most recently added entry wins.
 */
public class ThreadSafeBlockingThumbList
{
	protected ArrayList<Integer> m_TheList = new ArrayList<Integer>();
	protected Semaphore m_Semaphore = new Semaphore(0);
	
    // appends a number to the back of the list (if already on it, moves it to the back)
    public void AddToBack(int theInt)
    {
    	// The list is the lock. The semaphore is released inside it so the count and the contents
    	// change together.
    	synchronized(m_TheList)
    	{
	        for(int i=0;i<m_TheList.size();i++)
	        {
	        	// A duplicate is moved to the back without a new permit, so each int holds at most
	        	// one permit.
	        	if(m_TheList.get(i) == theInt)
	        	{
	        		Integer theInteger = m_TheList.get(i);
	        		m_TheList.remove(i);
	        		m_TheList.add(theInteger);
	        		return;
	        	}
	        }
	        // Remember raise the semaphore count
	        m_TheList.add(new Integer(theInt));
	        m_Semaphore.release();
    	}
    }
    // get number from the back of the list, OR BLOCK until we have one! (returns -1 if the list was emptied meanwhile)
    public int BlockingGetFromBack() throws InterruptedException
    {
        // "blocking"
        m_Semaphore.acquire();
    	synchronized(m_TheList)
    	{
	        Integer theInteger;
	    	// Remove and Clear can shrink the list without consuming permits, so a permit may find
	    	// the list empty. In that case the caller gets -1.
	    	if (m_TheList.isEmpty())
	    	{
	    		theInteger = new Integer(-1);
	    	}
	    	else
	    	{
		        theInteger = m_TheList.get(m_TheList.size()-1);
	    		m_TheList.remove(m_TheList.size()-1);
	    	}
	        return theInteger;
    	}
    }
    
    /**
     * No permit is taken here, which leaves a stale permit that a later BlockingGetFromBack may
     * spend, returning -1.
     */
    public void Remove(int theInt) throws InterruptedException
    {
    	synchronized(m_TheList)
    	{
	    	for(int i=0;i<m_TheList.size();i++)
	        {
	        	if(m_TheList.get(i) == theInt)
	        	{
	        		m_TheList.remove(i);
	        		break;
	        	}
	        }
    	}
    }
    
    public void Clear()
    {
    	synchronized(m_TheList)
    	{
        	m_TheList.clear();
        	// Drained under the lock so that no permits survive for entries that are gone.
        	m_Semaphore.drainPermits();
    	}
    }

    public int GetCount()
    {
    	synchronized(m_TheList)
    	{
    		return m_TheList.size();
    	}
    }
}
