package app.clinical;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Reuses StringBuilders through a bounded pool.
 */
class BufferPool implements BufferAccess {

   /** The largest size we will hold for any reusable buffer */
   private static final int MAX_SIZE = 3000;

   /** Bounded pool of reusable builders */
   private static final ArrayBlockingQueue<StringBuilder> pool = new ArrayBlockingQueue<StringBuilder>(1000);

   @Override
   public void writeText(StringBuilder text){
      // Builders grown past MAX_SIZE are not kept. Once 1000 are pooled, offer drops any more.
      if (text.capacity() <= MAX_SIZE) {
         // Cleared before pooling, so getText always hands out an empty builder.
         text.setLength(0);
         pool.offer(text);
      }
   }

   @Override
   public byte[] readBytes(int length){
      // Byte arrays are not pooled
      return new byte[length];
   }
   
   @Override
   public StringBuilder getText() {
      StringBuilder builder = pool.poll();
      // New builders start with MAX_SIZE capacity, so they qualify for pooling.
      return builder == null ? new StringBuilder(MAX_SIZE) : builder;
   }
   
   @Override
   public void setData(byte[] data) {
      // Nothing to do
   }
}
