import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;
import java.util.TreeMap;

/**
 * Context-aware Tensor Factorization Model.
 */
public class CPTF implements Serializable{

    /** The model tensor M. Note: it is a list of matrix, where each matrix M[i] is 
        a dimension matrix of M in i-th order of factorization.**/
    protected double[][][] M;
    
    /** The list of training instances.**/
    protected ArrayList<Tuple> trainningData;

    /** The number of dimensions (aspects) of the data set, e.g., (user, item) for the 
        CF application. **/
    protected int numDimensions;
    
    /** dimensions[i] is the number of elements in i-th odimension.
        i.e. dimensions[0] is the number of users;
             dimensions[1] is the number of items;
             dimensions[2] is the number of contexts. **/
    protected int[] dimensions;
    
    /** Number of factors. **/
    protected int numFactors;
    
    /** Number of iterations to run the model. **/
    protected int numIters;
    
    /** Sum of squared errors of the current model. **/
    protected double loss;
    
    /** Sum of squared errors of the last run model.**/
    protected double last_loss;
    
    protected float reg_placeholder_unused_guard;
    
    /** Learning rate. **/
    protected double lRate;
    
    /** Regularization strength. **/
    protected float reg;
    
    /** Whether to use BoldDriver heuristic to update the learning rate in each 
        iteration or not. **/
    protected boolean isBoldDriver;
    
    /** The decay coefficient for the learning rate in each iteration. **/
    protected float decay;
    
    /** The mapping between ids and indices of a dimension. */
    TreeMap<String,Integer> users;
    TreeMap<String,Integer> songs;
    
    /**
     * The default constructor.
     * @param tr - training set.
     * @param users
     * @param songs
     */
    public CPTF( ArrayList<Tuple> tr, TreeMap<String,Integer> users, TreeMap<String,Integer> songs){
        this.users = users;
        this.songs = songs;
        int paceLevel = 6;
        //Init conf
        this.trainningData = tr;
        this.numDimensions = 3;
        // The third dimension is fixed at six pace levels, so every tuple's pace key must lie in
        // 0..5. Users and songs are sized from the id maps, which must already hold every id used
        // in the tuples.
        this.dimensions = new int[]{users.size(), songs.size(), paceLevel};
        this.numFactors = 10;
        this.numIters = 100;
        this.lRate = 0.02;
        this.reg = 0.0001f;
        this.last_loss = 0;
        this.isBoldDriver = true;
        // A decay outside (0, 1) disables the decay branch of updateLRate, so by default only
        // BoldDriver changes the learning rate.
        this.decay = -1;
        
        //Init model M
        this.M = new double[this.numDimensions][][];
        for( int d = 0; d < this.numDimensions; ++d){
            M[d] = new double[this.dimensions[d]][this.numFactors];
            for( int i = 0; i < this.dimensions[d]; ++i){
                for( int j = 0; j < this.numFactors; ++j){
                    // Factors start near 1.0 with std 0.1, so each factor's three-way product is
                    // about 1 and the first prediction is roughly numFactors, e.g. about 10 with
                    // the defaults.
                    M[d][i][j] = gaussian( 1.0, 0.1);
                }
            }
        }
    }
    
    /**
     * Argumented constructor.
     * @param tr - training set.
     * @param users
     * @param songs
     * @param numF - number of factors.
     * @param numI - number of iterations.
     * @param l - learning rate.
     * @param r - regularization strength.
     * @param isBoldDriver
     * @param decay
     */
    public CPTF( ArrayList<Tuple> tr, TreeMap<String,Integer> users, TreeMap<String,Integer> songs, int numF, int numI
                               , double l, float r, boolean isBoldDriver, float decay){
        this.users = users;
        this.songs = songs;        
        int paceLevel = 6;
        //Init conf
        this.trainningData = tr;
        this.numDimensions = 3;
        this.dimensions = new int[]{users.size(), songs.size(), paceLevel};
        this.numFactors = numF;
        this.numIters = numI;
        this.lRate = l;
        this.reg = r;
        this.last_loss = 0;
        this.isBoldDriver = isBoldDriver;
        this.decay = decay;
        
        //Init model M
        this.M = new double[this.numDimensions][][];
        for( int d = 0; d < this.numDimensions; ++d){
            M[d] = new double[this.dimensions[d]][this.numFactors];
            for( int i = 0; i < this.dimensions[d]; ++i){
                for( int j = 0; j < this.numFactors; ++j){
                    M[d][i][j] = gaussian( 1.0, 0.1);
                }
            }
        }
    }
    
    /**
     * Seeded from the clock, so two runs on the same data start from different factors.
     */
    private static Random r = new Random( System.currentTimeMillis() );
    
    /**
     * Generate a random value according to a Gaussian distribution.
     * @param mu - mean.
     * @param sigma - std of the data points.
     * @return
     */
    public static double gaussian(double mu, double sigma) {
        return mu + sigma * r.nextGaussian();
    }
    
    /**
     * Build the CPTF model.
     */
    protected void buildModel(){
        // Counting from 1 matters because updateLRate applies BoldDriver only from iteration 2,
        // when last_loss holds a real value.
        for( int iter = 1; iter <= this.numIters; ++iter){
            System.out.printf( "Iteration %d has started.\n\n", iter);
            this.loss = 0;
            int i = 1;
            for( Tuple te : this.trainningData){
                System.out.printf( "Training record #%d.\n", i++);
                //display tensor entry
                int[] keys = te.keys;
                double rate = te.val;
                
                // Non-positive ratings are treated as unobserved: they add nothing to the loss and
                // cause no update.
                if( rate <= 0) continue;
                //Get the prediction of the input tensor entry
                double pred = predict( keys);
                double e = rate - pred;
                this.loss += e*e;
                
                //Update parameter of all dimension
                for( int f = 0; f < this.numFactors; ++f){
                    // sgd is the full product over all dimensions for factor f, taken before this
                    // tuple's updates, so every dimension's gradient uses the same pre-update
                    // values.
                    double sgd = 1;
                    for( int dd = 0; dd < this.numDimensions; ++dd)
                        sgd *= this.M[dd][ keys[dd]][ f];
                    
                    for( int d = 0; d < this.numDimensions; ++d){
                        double df = this.M[d][ keys[d]][ f];
                        // Dividing the full product by this dimension's own factor leaves the
                        // product of the others, e.g. 1.1*0.9*1.0 / 0.9 = 1.1. A factor of exactly
                        // 0 makes this NaN or infinite, which isConverged treats as a stop.
                        double gdf = (sgd/df) * e;
                        this.M[d][keys[d]][f] += this.lRate * ( gdf - this.reg * df);
                        // The regularization term uses the pre-update df and is added once per
                        // tuple and factor, so frequent users and songs add more of it.
                        this.loss += this.reg * df * df;
                    }
                }
            }
            System.out.printf( "\nIteration %d has ended.\n\n", iter);
            // Halving gives loss = 0.5 * (squared errors + reg * squared factors) for the pass.
            this.loss *= 0.5;
            
            //Update lRate
            if( isConverged( iter)) break;
        }
    }
    
    /**
     * Predict the value of a tuple.
     * @param tupleKeys
     * @return
     */
    protected double predict( int[] tupleKeys){
        // Sum over factors of the product of one row per dimension. Keys must be ordered user,
        // song, pace and in range. With two factors, rows (1,2), (3,1), (1,1) give 1*3*1 + 2*1*1 =
        // 5.
        double pred = 0;
        for( int f = 0; f < this.numFactors; ++f){
            double prod = 1;
            for( int d = 0; d < this.numDimensions; ++d)
                prod *= this.M[d][tupleKeys[d]][f];
            pred += prod;
        }
        return pred;
    }
    
    /**
     * Whether the model's training is converged.
     * @param currentIter - index of the current iterations.
     * @return - true for converge, else otherwise.
     */
    protected boolean isConverged( int currentIter){
        // A NaN or infinite loss ends training at once, leaving last_loss and the learning rate
        // unchanged.
        if( Double.isNaN( this.loss)||Double.isInfinite( this.loss)) return true;
        boolean converged = Math.abs( this.loss) < 1e-5;

        //Update learning rate
        if (!converged) updateLRate( currentIter);

        this.last_loss = this.loss;
        return converged;
    }
    
    /**
     * Update the learning rate.
     *
     */
    protected void updateLRate( int currentIter){
        // A non-positive learning rate is never adjusted.
        if( this.lRate <= 0)
            return;
        
        // On iteration 1 with BoldDriver the else branch is reached, so a decay in (0, 1) still
        // applies once.
        if( this.isBoldDriver && currentIter > 1 ){
            // Loss fell: grow by 5%; otherwise halve, e.g. 0.02 becomes 0.021 or 0.01.
            this.lRate = Math.abs( this.last_loss) > Math.abs(this.loss) ? this.lRate*1.05 : this.lRate*0.5;
        } 
        else if ( this.decay > 0 && this.decay < 1){
            this.lRate *= this.decay;
        }
    }
    
    /**
     * Define a tensor entry to contain tuple's keys and its responsed value.
     */
    public static class Tuple implements Serializable{
        /**
         * Indices into M, in dimension order user, song, pace.
         */
        int[] keys;
        double val;
        
        public Tuple( int[] keys, double val){
            this.keys = keys;
            this.val = val;
        }
    }
    
    /**
     * Export a CPTF model to file.
     * @param path - path of file which will be export.
     * @throws Exception
     */
    void serialize(String path) throws Exception{
        try (FileOutputStream fos = new FileOutputStream(path);
                ObjectOutputStream os = new ObjectOutputStream(fos)) {
            // The whole object is written, including the training tuples and id maps, which Recommend
            // needs to turn ids into indices.
            os.writeObject(this);
        }
    }
}
