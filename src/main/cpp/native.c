/*
 * The RandomX engine behind Native.kt: the cache and the dataset, the self-test hash, and the
 * hashing threads that the benchmark counts. Built against the RandomX library (randomx.h).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <sched.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <randomx.h>

/* RandomX's published test vector: this key and input hash to 639183aa…4e3f. */
static const char SELF_KEY[] = "test key 000";
static const char SELF_INPUT[] = "This is a test";

/* prepare, start, stop and release run one at a time. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static randomx_flags flags;
static randomx_cache *cache;
static randomx_dataset *dataset;	/* built from the cache's key when not NULL */
static char *key_now;
static size_t key_size;

static atomic_long hashed;
static atomic_int failures;
static atomic_int stopping;
static pthread_t *workers;
static int started;

struct job { int cpu; int index; int pipelined; };

static double seconds(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec + t.tv_nsec / 1e9;
}

struct part { unsigned long first, count; };

static void *build(void *arg) {
	struct part *p = arg;
	randomx_init_dataset(dataset, cache, p->first, p->count);
	return NULL;
}

/* The dataset's items split over the threads; the last one takes the remainder. */
static void build_dataset(int threads) {
	unsigned long items = randomx_dataset_item_count(), share = items / threads;
	pthread_t t[threads];
	struct part parts[threads];
	for (int i = 0; i < threads; i++) {
		parts[i].first = i * share;
		parts[i].count = i == threads - 1 ? items - i * share : share;
		if (pthread_create(&t[i], NULL, build, &parts[i]) != 0) { build(&parts[i]); t[i] = 0; }
	}
	for (int i = 0; i < threads; i++) if (t[i]) pthread_join(t[i], NULL);
}

static void *hash(void *arg) {
	struct job job = *(struct job *)arg;
	free(arg);
	if (job.cpu >= 0) {
		cpu_set_t set;
		CPU_ZERO(&set);
		CPU_SET(job.cpu, &set);
		pthread_setaffinity_np(pthread_self(), sizeof set, &set);
	}
	randomx_vm *vm = randomx_create_vm(dataset ? flags | RANDOMX_FLAG_FULL_MEM : flags, cache, dataset);
	if (!vm) { atomic_fetch_add(&failures, 1); return NULL; }
	/* A header-sized input: the thread's index first, a counter that changes on every hash last. */
	unsigned char input[80] = {0}, out[RANDOMX_HASH_SIZE];
	uint64_t counter = 0;
	memcpy(input, &job.index, sizeof job.index);
	if (job.pipelined) randomx_calculate_hash_first(vm, input, sizeof input);
	while (!atomic_load(&stopping)) {
		counter++;
		memcpy(input + 72, &counter, sizeof counter);
		if (job.pipelined) randomx_calculate_hash_next(vm, input, sizeof input, out);
		else randomx_calculate_hash(vm, input, sizeof input, out);
		atomic_fetch_add(&hashed, 1);
	}
	if (job.pipelined) randomx_calculate_hash_last(vm, out);
	randomx_destroy_vm(vm);
	return NULL;
}

/* Ends the hashing threads, whose VMs go with them. */
static void stop_locked(void) {
	atomic_store(&stopping, 1);
	for (int i = 0; i < started; i++) pthread_join(workers[i], NULL);
	free(workers);
	workers = NULL;
	started = 0;
}

JNIEXPORT jstring JNICALL Java_org_zenvirel_miner_Native_prepare(JNIEnv *env, jobject self, jbyteArray key, jboolean fast, jint threads) {
	char reason[160];
	size_t size = key ? (size_t)(*env)->GetArrayLength(env, key) : strlen(SELF_KEY);
	char *bytes = malloc(size + 1);
	if (key) (*env)->GetByteArrayRegion(env, key, 0, size, (jbyte *)bytes);
	else memcpy(bytes, SELF_KEY, size);
	pthread_mutex_lock(&lock);
	if (!cache) {
		flags = randomx_get_flags();
		cache = randomx_alloc_cache(flags);
		if (!cache) {
			pthread_mutex_unlock(&lock);
			free(bytes);
			return (*env)->NewStringUTF(env, "no memory for the cache (256 MiB)");
		}
	}
	if (!key_now || key_size != size || memcmp(key_now, bytes, size) != 0) {
		randomx_init_cache(cache, bytes, size);
		free(key_now);
		key_now = bytes;
		key_size = size;
		/* A dataset of the old key is worth nothing. */
		if (dataset) { randomx_release_dataset(dataset); dataset = NULL; }
	} else free(bytes);
	if (!fast) snprintf(reason, sizeof reason, "ok: light (cache 256 MiB)");
	else if (dataset) snprintf(reason, sizeof reason, "ok: fast (dataset 2080 MiB, already built)");
	else if (!(dataset = randomx_alloc_dataset(flags)))
		snprintf(reason, sizeof reason, "no memory for the dataset (2080 MiB)");
	else {
		double begun = seconds();
		if (threads < 1) threads = 1;
		build_dataset(threads);
		snprintf(reason, sizeof reason, "ok: fast (dataset 2080 MiB, built on %d threads in %.1f s)", threads, seconds() - begun);
	}
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, reason);
}

JNIEXPORT jstring JNICALL Java_org_zenvirel_miner_Native_selfHash(JNIEnv *env, jobject self, jboolean full) {
	char hex[2 * RANDOMX_HASH_SIZE + 1] = "not prepared";
	unsigned char out[RANDOMX_HASH_SIZE];
	pthread_mutex_lock(&lock);
	randomx_vm *vm = !cache || (full && !dataset) ? NULL
		: randomx_create_vm(full ? flags | RANDOMX_FLAG_FULL_MEM : flags, cache, full ? dataset : NULL);
	if (vm) {
		randomx_calculate_hash(vm, SELF_INPUT, strlen(SELF_INPUT), out);
		randomx_destroy_vm(vm);
		for (int i = 0; i < RANDOMX_HASH_SIZE; i++) sprintf(hex + 2 * i, "%02x", out[i]);
	}
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT void JNICALL Java_org_zenvirel_miner_Native_start(JNIEnv *env, jobject self, jintArray cpus, jboolean pipelined) {
	int count = (*env)->GetArrayLength(env, cpus);
	jint *cpu = (*env)->GetIntArrayElements(env, cpus, NULL);
	pthread_mutex_lock(&lock);
	stop_locked();
	atomic_store(&stopping, 0);
	atomic_store(&hashed, 0);
	atomic_store(&failures, 0);
	workers = calloc(count, sizeof *workers);
	for (int i = 0; i < count; i++) {
		struct job *job = malloc(sizeof *job);
		*job = (struct job){ cpu[i], i, pipelined };
		if (pthread_create(&workers[started], NULL, hash, job) == 0) started++;
		else { free(job); atomic_fetch_add(&failures, 1); }
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseIntArrayElements(env, cpus, cpu, JNI_ABORT);
}

JNIEXPORT jlong JNICALL Java_org_zenvirel_miner_Native_hashes(JNIEnv *env, jobject self) {
	return atomic_load(&hashed);
}

JNIEXPORT jint JNICALL Java_org_zenvirel_miner_Native_failed(JNIEnv *env, jobject self) {
	return atomic_load(&failures);
}

JNIEXPORT void JNICALL Java_org_zenvirel_miner_Native_stop(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	stop_locked();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_zenvirel_miner_Native_release(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	stop_locked();
	if (dataset) randomx_release_dataset(dataset);
	if (cache) randomx_release_cache(cache);
	dataset = NULL;
	cache = NULL;
	free(key_now);
	key_now = NULL;
	pthread_mutex_unlock(&lock);
}
