package com.example.edulearn.ui.viewmodels

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.edulearn.data.Connectivity
import com.example.edulearn.data.LoadState
import com.example.edulearn.data.StudentProfile
import com.example.edulearn.data.network.ApiService
import com.example.edulearn.data.network.AssignmentResultDto
import com.example.edulearn.data.network.AssignmentNextData
import com.example.edulearn.data.network.LibraryItemDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class EduViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "EduViewModel"
    }

    // API client shared by the loaders
    private val api: ApiService = NetworkClient.apiService

    // --- Student profile ---
    private val _studentProfile = MutableStateFlow<StudentProfile?>(null)

    // --- Loading StateFlows (UI observes these)
    private val _library = MutableStateFlow<LoadState<List<LibraryItemDto>>>(LoadState.Idle)
    val library: StateFlow<LoadState<List<LibraryItemDto>>> = _library

    /**
     * Null means no item is requested or it was cleared. This is kept distinct from Loading,
     * Loaded and Failed.
     */
    private val _libraryItem = MutableStateFlow<LoadState<LibraryItemDto>?>(null)
    val libraryItem: StateFlow<LoadState<LibraryItemDto>?> = _libraryItem

    private val _nextAssignment = MutableStateFlow<LoadState<AssignmentNextData>>(LoadState.Idle)
    val nextAssignment: StateFlow<LoadState<AssignmentNextData>> = _nextAssignment

    // The student's own submissions.
    private val _mySubmissions = MutableStateFlow<List<AssignmentResultDto>>(emptyList())

    // Result of the latest submission; reset to null when the next assignment loads.
    private val _assignmentResult = MutableStateFlow<AssignmentResultDto?>(null)

    fun loadLibrary() {
        // Set before launching so observers see Loading immediately, not after the IO dispatch.
        _library.value = LoadState.Loading
        // The band is read before the launch, so the request uses the profile as it stood at call
        // time. With no profile loaded, a null band is passed.
        val band = _studentProfile.value?.ageBand?.code
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val r = api.getLibrary(band)
                if (r.status == "success") {
                    // A success with no data still counts as loaded, as an empty list, not as a
                    // failure.
                    _library.value = LoadState.Loaded(r.data?.items ?: emptyList())
                } else {
                    _library.value = LoadState.Failed("server returned status=${r.status}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "library fetch failed: ${e.message}")
                // Connectivity is checked when the failure happens, so isOffline reflects the
                // network at that moment.
                _library.value = LoadState.Failed(
                    e.message ?: "fetch failed",
                    isOffline = !Connectivity.isOnline(getApplication())
                )
            }
        }
    }

    /** Fetch a single library item. */
    fun loadLibraryItem(slug: String) {
        _libraryItem.value = LoadState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val r = api.getLibraryItem(slug)
                val item = r.data
                // Unlike the library list, a success with a null item is treated as a failure.
                if (r.status == "success" && item != null) {
                    _libraryItem.value = LoadState.Loaded(item)
                } else {
                    _libraryItem.value = LoadState.Failed(r.message ?: "not found")
                }
            } catch (e: Exception) {
                Log.w(TAG, "library item fetch failed: ${e.message}")
                _libraryItem.value = LoadState.Failed(
                    e.message ?: "fetch failed",
                    isOffline = !Connectivity.isOnline(getApplication())
                )
            }
        }
    }

    /** Drop the cached library item. */
    fun clearLibraryItem() { _libraryItem.value = null }

    fun loadNextAssignment() {
        _nextAssignment.value = LoadState.Loading
        // Picking up a new assignment resets the previous result.
        _assignmentResult.value = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val r = api.getNextAssignment()
                val data = r.data
                if (r.status == "success" && data != null) {
                    _nextAssignment.value = LoadState.Loaded(data)
                } else {
                    _nextAssignment.value = LoadState.Failed(r.message ?: "server returned status=${r.status}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "next assignment fetch failed: ${e.message}")
                _nextAssignment.value = LoadState.Failed(
                    e.message ?: "fetch failed",
                    isOffline = !Connectivity.isOnline(getApplication())
                )
            }
        }
    }

    /**
     * Fetch the student's recent submissions.
     */
    fun loadMyAssignments() {
        // There is no loading state here. A non-success status or an exception leaves the previous
        // list untouched.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val r = api.getMyAssignments()
                if (r.status == "success") {
                    _mySubmissions.value = r.data?.submissions ?: emptyList()
                }
            } catch (e: Exception) {
                Log.w(TAG, "my assignments fetch failed: ${e.message}")
            }
        }
    }

}
