/*
 * Draws a spinner made of twelve ColorBlocks, each rotated 30 degrees further around a shared
 * pivot. A frame counter picks four consecutive blocks to brighten from 1 down to 0.625, while the
 * other blocks sit at 0.5. start begins a chain of ticks that reposts itself through a Handler
 * until stop removes it. The blocks must be created, laid out, added and rotated in that order, as
 * the constructor does.
 */
package com.galrinix.musicplayer.views;

import android.content.Context;
import android.os.Handler;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class LoadingIndicator extends RelativeLayout {

    /**
     * A Handler built with no arguments uses the Looper of the thread that constructs the view.
     */
    private final Handler handler = new Handler();
    private int frame;
    private boolean running;
    private Runnable tickRunnable;
    public float size;

    public ArrayList<ColorBlock> blocks;

    private Context context;
    private int blockCount;

    public LoadingIndicator(Context con, float size){
        super(con);
        this.context = con; this.size = size;
        // Twelve blocks at 30 degrees each cover a full turn, and frameOrder and the wrap in
        // advance assume exactly twelve.
        blockCount = 12;
        createBlocks();
        layoutBlocks();
        addBlocksToView();
        rotateBlocks();

    }

    public void createBlocks()
    {
        blocks = new ArrayList<>();
        for(int i = 0; i < blockCount; i++){
            // The corner radius is a tenth of the size.
            ColorBlock block = new ColorBlock(context, size/10);
            blocks.add(block);
        }
    }

    public void layoutBlocks()
    {
        for(int i = 0; i< blockCount; i ++)
        {
            ColorBlock block = blocks.get(i);
            // Each block is size/5 wide and size/2 tall, pinned at the top center before it is
            // rotated.
            RelativeLayout.LayoutParams params = new LayoutParams((int)(size /5), (int)(size/2));
            params.addRule(ALIGN_PARENT_TOP);
            params.addRule(CENTER_HORIZONTAL);
            block.setLayoutParams(params);
        }

    }

    public void addBlocksToView(){
        for(int i = 0; i < blockCount; i ++){
            addView(blocks.get(i));
        }
    }

    public void rotateBlocks(){
        int angle = 0;
        for(int i =0; i< blocks.size(); i ++)
        {
            rotateBlock(blocks.get(i), angle);
            angle+=30;
        }
    }
       private void rotateBlock(ColorBlock block, float degrees) {
        // The pivot is relative to the block: x = size/10 is its horizontal middle, and y = size
        // is twice its height below its top. The blocks therefore fan out around one shared point.
        RotateAnimation anim = new RotateAnimation(0, degrees, size /10, size);
        // A zero duration with fillAfter holds the end angle at once, so the rotation works as a
        // static transform.
        anim.setDuration(0);
        anim.setFillAfter(true);
        block.setAnimation(anim);

        anim.start();
    }

    public void start()
    {
        setAlpha(1);
        running = true;

        // a tick still queued from an earlier start is dropped, so one chain runs
        this.handler.removeCallbacks(tickRunnable);
        // A new runnable is created on each start, and stop uses this same instance to cancel the
        // chain.
        tickRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                tick();
            }
        };

        // The first tick runs directly, and later ticks come through the handler.
        tick();
    }
    public void stop()
    {
        // The tick already posted is removed, so a start soon after begins the only chain.
        running = false;
        setAlpha(0);
        invalidate();
        this.handler.removeCallbacks(tickRunnable);
        tickRunnable = null;
    }


    private void tick()
    {
        if (running)
        {
            dimBlocks();
            advance();

            // A zero delay reposts the tick to run on the next pass of the message loop, so frames
            // advance as fast as the loop runs.
            this.handler.postDelayed(tickRunnable, 0);
        }
    }
    private void advance()
    {
        if (running)
        {
            showFrame(frame);
            frame++;
            // The frame wraps after 11, cycling through 0 to 11.
            if (frame > 11) {
                frame = 0;
            }
        }
    }

    private void dimBlocks(){

        for(int i =0; i< blocks.size(); i ++)
        {
            blocks.get(i).setAlpha(0.5f);
        }
    }

    private void showFrame(int frame){

        int[] frameOrder = frameOrder(frame);
        applyAlphas(frameOrder);

    }

    private int[] frameOrder(int frame)
    {
        int[] val;
        // Frame f lights blocks f, f-1, f-2 and f-3, counted modulo 12. For example, frame 1 gives
        // 1, 0, 11, 10.
        if(frame == 0) val= buildOrder(0,11,10, 9);

            else if(frame == 1) val= buildOrder(1,0,11,10);

            else if(frame == 2) val= buildOrder(2,1,0,11);

            else if(frame == 3) val= buildOrder(3,2,1,0);

            else if(frame == 4) val= buildOrder(4,3,2,1);

            else if(frame == 5) val= buildOrder(5,4,3,2);

            else if(frame == 6) val= buildOrder(6,5,4,3);

            else if(frame == 7) val= buildOrder(7,6,5,4);

            else if(frame == 8) val= buildOrder(8,7,6,5);

            else if(frame == 9) val= buildOrder(9,8,7,6);

            else if(frame == 10) val= buildOrder(10,9,8,7);

            else val= buildOrder(11,10,9,8);


        return val;
    }

    private int[] buildOrder(int highest, int second, int third, int fourth){

        return new int[]{highest,second,third,fourth};
    }

    private void applyAlphas(int[] order){

        float currentAlpha = 1;

        for(int i =0; i< order.length; i ++)
        {
            int currentBlock = order[i];
            blocks.get(currentBlock).setAlpha(currentAlpha);
            // The four blocks get alphas of 1, 0.875, 0.75 and 0.625. The remaining blocks keep
            // the 0.5 that dimBlocks set.
            currentAlpha-=0.125f;
        }

        invalidate();
    }

}
