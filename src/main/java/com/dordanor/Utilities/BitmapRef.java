package com.dordanor.Utilities;

import android.graphics.Bitmap;

/**
 * Holds a bitmap and a counter for references to that bitmap. The bitmap is automatically
 * recycled when counter reached zero.
 * The class is not threadsafe.
 * 
 * 
 * Use case:
 *    BitmapRef bitmapRef = new BitmapRef(bitmap);
 *    <use that bitmap>
 *    
 *    
 *    Now, the bitmap can be provided as a reference, and queued to some thread:
 *         <share the bitmap, or not>
 *         bitmapRef.increment();
 *         
 *         queue.add(new Runnable() {
 *            public void run() {
 *              Bitmap queueBmp = bitmapRef.get(); // should be non null. Assert.
 *              
 *              try {                  
 *                 <do something with bitmap>
 *                 
 *                 then
 *                    owner.setBitmap(queueBmp);
 *
 *              } finally {
 *                    bitmapRef.decrement();
 *              }
 *            }
 *          });
 *
 */
public class BitmapRef {
   /** The reference counter itself */
   private int mRefCount = 1;

   /** The bitmap structure */
   private Bitmap mBitmap;

   /**
    * Creates s new Reference with initial counter 1 and sets the bitmap
    * @param bitmap the bitmap may be null
    */
   public BitmapRef(Bitmap bitmap) {
      set(bitmap);
   }

   /**
    * Sets the Bitmap.
     * If the new and the old bitmaps are not equal, resets the counter to 1.
     * The method returns previous bitmap, and it still has to be recycled appropriately.
     * Setting null is acceptable
     * @param bitmap the new bitmap.
     * @return the old bitmap. Cannot be recycled immediately.
    */
   public Bitmap set(Bitmap bitmap) {
      // Setting the same bitmap again keeps the current count; a different one resets the count to
      // 1.
      Bitmap old = mBitmap;
      if (mBitmap != bitmap) {
         mBitmap = bitmap;
         mRefCount = 1;
      }
      return old;
   }

   /**
     * Increments the counter. May be executed only when the counter is not zero.
     * If the bitmap is not null the increment will be successful and the method returns
     * the bitmap given to the constructor or to the {@link #set} method.
     * If bitmap is null the increment fails and returned value is null
    * @return the bitmap set for this reference
    */
   public Bitmap increment() {
      // A count of zero means the bitmap was already recycled; further use is a lifecycle error.
      if (mRefCount <= 0)
         throw new RuntimeException("Attempting to modify a dead bitmap");

      // With a null bitmap the count is left unchanged and null is returned.
      if (mBitmap != null) {
         mRefCount++;
      }
      return mBitmap;
   }

   /**
     * Decrements the reference counter. May be executed only when the counter
     * is not zero. 
    * Recycles the Bitmap when counter reached zero
    */
   public void decrement() {
      if (mRefCount <= 0)
         throw new RuntimeException("Attempting to modify a dead bitmap");

      if (mBitmap != null) {
         mRefCount--;
         // The last release recycles the bitmap and clears it, so get() then returns null.
         if (mRefCount == 0) {
            mBitmap.recycle();
            mBitmap = null;
         }
      }
   }

   /**
    * Gets the bitmap this structure was constructed with.
    * May be null
    * @return
    */
   public Bitmap get() {
      return mBitmap;
   }
	
    /**
     * @return <code>true</code> if bitmap is not <code>null</code> and
     *      was not recycled
     */
   public boolean isValid() {
      return mBitmap!= null && !mBitmap.isRecycled();
   }
}
